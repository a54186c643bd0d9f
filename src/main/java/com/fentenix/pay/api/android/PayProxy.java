/*
 * Connects the host app's activity lifecycle and payment calls to the shared PayContext held by
 * AppHolder. init passes the key to PayConnect, and the three-argument form also sets
 * SdkConfig.defaultMode. When no payment is running, startpay stores the callback and query string
 * and installs a new PayContext. onCreate then checks PayConnect.CALL_FLAG, parses the query into
 * a map and calls startPay with this object as the result callback. The static payInProgress
 * blocks a second payment until onPayResult or onDestroy clears it. Most lifecycle hooks only log.
 */
package com.fentenix.pay.api.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import base.pay.common.log.PayLogger;

import com.fentenix.mpay.ifmgr.IPayManager;
import com.fentenix.mpay.ifmgr.IPayResultCallback;
import com.fentenix.pay.mobile.iapppaysecservice.AppHolder;
import com.fentenix.pay.mobile.iapppaysecservice.order.PayContext;
import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.ResourceLoader;
import com.fentenix.pay.mobile.iapppaysecservice.ui.ErrorDialogBuilder;
import com.fentenix.pay.mobile.iapppaysecservice.utils.SdkConfig;

import java.util.HashMap;
import java.util.Map;

public class PayProxy
        implements IPayManager, IPayResultCallback {
    public Context mContext;
    private String queryString;
    /**
     * Holds the map most recently parsed by onCreate.
     */
    private Map params;
    /**
     * Static, so it is shared by every PayProxy. onCreate sets it; onPayResult and onDestroy clear
     * it.
     */
    private static boolean payInProgress = false;
    public static final String KEY_PAY_URL = "pay_url";
    private Activity activity;
    public IPayResultCallback mIPayResultCallback;

    /**
     * SDK Initialization
     *
     * @param activity
     * @param approutkey
     */
    @Override
    public void init(Activity activity, String approutkey) {
        this.activity = activity;
        this.mContext = activity.getApplicationContext();
        PayConnect.getInstance(activity).init(approutkey);
    }

    /**
     * SDK Initialization with flag
     *
     * @param activity
     * @param approutkey
     * @param flags
     */
    @Override
    public void init(Activity activity, String approutkey, int flags) {
      this.activity = activity;
      this.mContext = activity.getApplicationContext();
      PayConnect.getInstance(activity).init(approutkey);
      // A flags value of 0 turns defaultMode on; any other value turns it off.
      if(flags ==0){
        SdkConfig.defaultMode =  true;
      }else{
        SdkConfig.defaultMode =  false;
      } 
    }

  /**
     * Activity onActivityResult supports
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PayContext ctx = AppHolder.getInstance().getPayContext();
        PayLogger.log("PayActivity", "onActivityResult()", "");
        switch (requestCode) {
        case 599:
            // The outcome comes from the PayContext's own result code, not from the resultCode
            // argument. With 0, chargeAmount is added to balance before chargeListener runs, so
            // the listener sees the new balance. With 99, the method only logs. Any other value
            // shows a failure toast on the context's activity.
            int result = ctx.getResultCode();
            PayLogger.log("PayActivity", "onActivityResult()", "HanXin CallBack Result = "
                    + result + "(0:SUCCESS 99:User cancel  other:fail)");
            if (result == 0) {
                PayLogger.log("PayActivity", "onActivityResult()",
                        "charge success");
                ctx.balance += ctx.chargeAmount;
                if (ctx.chargeListener != null) {
                    ctx.chargeListener.onChargeSuccess();
                }
            } else if (result == 99) {
                PayLogger.log("PayActivity", "onActivityResult()",
                        "user cancel charge");
            } else {
                PayLogger.log("PayActivity", "onActivityResult()", "charge fail");
                Activity payActivity = ctx.activity;
                ResourceLoader.init(ctx.activity);
                Toast.makeText(payActivity,
                        ResourceLoader.getString("pay_card_charge_fail", new Object[0]),
                        Toast.LENGTH_SHORT).show();
            }
            break;
        case 699:
            // After request 699, 0 calls onPaySuccess, 99 calls onPayCancel(1002), and any other
            // value calls onPayFail. Request codes other than 599 and 699 return without touching
            // the context.
            int resultonpay = ctx.getResultCode();
            if (resultonpay == 0) {
                PayLogger.log("PayActivity", "onActivityResult()",
                        "pay success");
                ctx.onPaySuccess();
            } else if (resultonpay == 99) {
                PayLogger.log("PayActivity", "onActivityResult()",
                        "user cancel pay");
                ctx.onPayCancel(1002);
            } else {
                PayLogger.log("PayActivity", "onActivityResult()", "pay fail");
                ctx.onPayFail();
            }
            break;
        default:
            return;
        }
        return ;
    }
        /**
         * Activity onConfigurationChanged support
         *
         * @param newConfig
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                // Fetches the shared context but only logs; the new configuration is not passed
                // on.
                PayContext ctx = AppHolder.getInstance().getPayContext();
                 PayLogger.log("PayActivity", "onConfigurationChanged()", "");
        }

    /**
         * Starts the payment for the stored query string.
         *
         * @return true if the payment was started
         */
        public boolean onCreate() {
                // Unless CALL_FLAG is 2, an error dialog is shown and false is returned, so
                // startpay reports -1. The message defaults to the init error, and CALL_FLAG 1
                // replaces it with the key error looked up through mContext.
                if(PayConnect.CALL_FLAG != 2){
                        String msg ="";
                        ResourceLoader.init(activity);
                        msg = ResourceLoader.getString("pay_init_error", new Object[0]);
                        if(PayConnect.CALL_FLAG == 1){
                ResourceLoader.init(mContext);
                                msg = ResourceLoader.getString("pay_warsid_error", new Object[0]);
                        }
                        new ErrorDialogBuilder(activity).setMessage(msg).setSingleButton()
                        .setOnClickListener(new DialogClickListener(this)).show();
                        return false;
                }
                PayLogger.log("PayProxyActivity", "onCreate()", "");
                PayLogger.log("PayProxyActivity", "onCreate()",
                                "Service URL = http://service.example:8888/");
                // The flag is set before parsing and stays set until onPayResult or onDestroy
                // clears it. A repeated call in the meantime only logs and returns false.
                if (!payInProgress) {
                    payInProgress = true;
                    Map params = new HashMap();
                    String orderInfo = queryString;
                    // query string of key=value pairs joined by '&'
                    if (orderInfo != null && !"".equals(orderInfo.trim())) {
                            // Each pair is split at its first '=' only. For example, "a=1&b=x=y&c"
                            // gives {a=1, b=x=y}, and "c" is dropped. A repeated key keeps its
                            // last value. A null or blank query passes an empty map.
                            String infos[] = orderInfo.split("&");
                            for (String info : infos) {
                                    if (info != null && info != "") {
                                        String subinfos[] = info.split("=", 2);
                                        if (subinfos.length == 2) {
                                                params.put(subinfos[0], subinfos[1]);
                            }
                                   }
                            }
                    }
                    this.params = params;
                    PayContext ctx = AppHolder.getInstance().getPayContext();
                    // Passing this object as the callback routes the payment outcome to
                    // onPayResult.
                    ctx.startPay(params,this);
                    return true;
                } else {
                    PayLogger.log("PayProxyActivity", "onCreate()",
                                    "Frequent operation");
                }
                return false;
        }

        /**
         * Activity onCreateDialog support
         *
         * @param id
         * @return
         */
        @Override
        public Dialog onCreateDialog(int id) {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                return ctx.createDialog(id);

        }

        /**
         * Activity onDestroy support
         */
        @Override
        public void onDestroy() {
                // The guard is cleared before the context is destroyed, so a new payment can start
                // once the host activity is gone.
                payInProgress = false;
                PayContext ctx = AppHolder.getInstance().getPayContext();
                ctx.destroy();
        }

        /**
         * Activity onKeyDown support
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                // The return value tells the host activity whether the PayContext consumed the
                // key.
                return ctx.onKeyDown(keyCode, event);
        }



        /**
         * Activity onPause support
         */
        @Override
        public void onPause() {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                PayLogger.log("PayActivity", "onPause()", "");
        }

        /**
         * 支付界面回调监听器
         * 
         * @param resultCode
         *            支付结果
         * @param signValue
         *            签名
         * @param resultInfo
         *            交易信息
         */
        @Override
        public void onPayResult( int resultCode, String signValue, String resultInfo) {
                PayLogger.log("PayProxyActivity", "onActivityResult()", "");
                // The guard is cleared first, so the host callback can start another payment. Code
                // 1001 forwards signValue and resultInfo; any other code forwards empty strings.
                // With no callback set, the result is only logged.
                payInProgress = false;
                if (resultCode == 1001) {
                    PayLogger.log("PayProxyActivity", "onActivityResult()",
                            "signValue = " + signValue);
                    PayLogger.log("PayProxyActivity", "onActivityResult()",
                            "resultInfo = " + resultInfo);
                    PayLogger.log("PayProxyActivity", "onActivityResult()", "Result = 1001");
                    if(mIPayResultCallback!=null){
                        mIPayResultCallback.onPayResult(resultCode, signValue, resultInfo);
                    }
                } else {
                    PayLogger.log("PayProxyActivity", "onActivityResult()", "Result = " + resultCode);
                if(mIPayResultCallback!=null){
                    mIPayResultCallback.onPayResult(resultCode, "", "");
                }
                } 
        }

        /**
         * Activity onRestart support
         */
        @Override
        public void onRestart() {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                PayLogger.log("PayActivity", "onRestart()", "");
        }

        /**
         * Activity onResume support
         */
        @Override
        public void onResume() {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                PayLogger.log("PayActivity", "onResume()", "");
        }

        /**
         * Activity onSaveInstanceState support
         *
         * @param outState
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                PayLogger.log("PayActivity", "onSaveInstanceState()", "");
        }

        /**
         * Activity onStart support
         */
        @Override
        public void onStart() {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                PayLogger.log("PayActivity", "onStart()", "");
        }

        /**
         * Activity onStop()
         */
        @Override
        public void onStop() {
                PayContext ctx = AppHolder.getInstance().getPayContext();
                PayLogger.log("PPayActivity", "onStop()", "");
        }

    /**
     * pay main entrance
     *
     * @param activity
     * @param queryString
     * @param mIPayResultCallback
     */
    @Override
    public void startpay(Activity activity, String queryString,IPayResultCallback mIPayResultCallback) {
        // While a payment runs, the callback, the query string and the PayContext are all left
        // unchanged. onCreate then returns false, so this caller gets -1 while the earlier payment
        // carries on.
        if (!payInProgress) {
            this.mIPayResultCallback = mIPayResultCallback;
            this.queryString = queryString;
            PayContext context = new PayContext();
            context.activity = activity;
            AppHolder.getInstance().setPayContext(context);
        }
        // -1 is reported at once when onCreate refuses. Otherwise the result arrives later through
        // onPayResult.
        if (!this.onCreate() && mIPayResultCallback != null) {
            mIPayResultCallback.onPayResult(-1, "", "");
        }
    }

}
