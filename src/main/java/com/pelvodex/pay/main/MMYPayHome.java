/*
 * Activity that shows the enabled payment channels for one product, asks the payment server for an
 * order id, and hands off to the chosen channel. onCreate reads the product data, the payType
 * channel set and a skin number from the launching Intent, builds the view, and may reopen the
 * last channel saved in preferences. Each show method sets the static PAY_TYPE and opens a
 * progress dialog. It then posts the request on a worker thread, fills orderId and static
 * PayConfig fields from the JSON reply, and reports to mHandler through sendMessage. Success is
 * recorded in PayConfig.payResult, which paySuccess turns into a RESULT_OK reply before finishing.
 */
package com.pelvodex.pay.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvodex.pay.codec.AlixInstallChecker;
import com.pelvodex.pay.codec.AlixOrderSubmitter;
import com.pelvodex.pay.codec.HmacSigner;
import com.pelvodex.pay.codec.KeyDecoder;
import com.pelvodex.pay.codec.RsaSigner;
import com.pelvodex.pay.config.PayConfig;
import com.pelvodex.pay.device.DeviceInfo;
import com.yeepay.android.plugin.YeepayPlugin;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The listeners and PayHandler are separate package classes that hold this activity and use its
 * package-private fields and methods directly. Those members must stay at least package-visible.
 */
public class MMYPayHome extends Activity {

    /**
     * Request code given to startActivityForResult for the Yeepay plugin. onActivityResult does
     * not check it; it routes results by PAY_TYPE instead.
     */
    public static final int PAY_REQUEST_CODE = 199;

    /**
     * Code of the channel opened last: "0" Alix, "1" Yeepay, "2" Shenzhoufu. Because it is static,
     * it outlives this activity instance. The worker threads send it as pay_channel, and
     * onActivityResult uses it to route returned data.
     */
    public static String PAY_TYPE = "";
    /**
     * These flags are set in onCreate from the payType extra. Each true flag makes setPayView show
     * that channel's row and attach its click listener.
     */
    private boolean typeOfAlix = false;
    private boolean typeOfYeepay = false;
    private boolean typeOfShenzhoufu = false;

    private RelativeLayout mainView = null;
    private RelativeLayout titleLayout = null;

    private ImageView payReturn = null;
    private TextView payTitle = null;
    private ImageView lineView = null;

    private LinearLayout alixLayout = null;
    private LinearLayout yeepayLayout = null;
    private LinearLayout shenzhoufuLayout = null;

    /**
     * Skin number kept as text. setPayView maps 1 to 6 to a colour theme and any other number to
     * blue.
     */
    private String skin = "1";

    /**
     * Package-visible so the checked-change listeners can uncheck one another and onCreate can
     * restore the saved choice.
     */
    CheckBox alixCheckBox = null;
    CheckBox yeepayCheckBox = null;
    CheckBox shenzhoufuCheckBox = null;

    /**
     * PayHandler shows mProgress on MM_PAY_PROGRESS, and closeProgress clears it. Each show method
     * sets getOrderIdProgress, and PayHandler dismisses it on either order outcome.
     */
    ProgressDialog mProgress = null;// 支付进度
    ProgressDialog getOrderIdProgress = null;// 订单进度

    /**
     * These are what codes passed through sendMessage to mHandler. PayHandler also handles code 1,
     * which showAlix gives to AlixOrderSubmitter as the result code.
     */
    static final int MM_PAY_PROGRESS = 3;
    static final int MM_START_PAY = 4;
    static final int MM_GETORDERID_FAILED = 5;

    /**
     * Name of the private preferences file. Under key "paySelected" the listeners store 0 for
     * none, 1 Alix, 2 Yeepay or 3 Shenzhoufu.
     */
    String PAY_SELECTED = "payselected";
    int paySelected = 0;

    /**
     * A worker thread writes orderId from the server's order_id. It is overwritten only when the
     * reply has status "1", so a failed request leaves the previous value. An empty value is what
     * the show methods treat as failure.
     */
    String orderId = "";
    /**
     * The product fields are copied from the launching Intent in onCreate. They pass unchanged
     * into the order request, the signed order strings and the result Intent.
     */
    String productName = "";
    String productPrice = "";
    String productDesc = "";
    /**
     * Filled only by getUserInfoFromXml, which runs on a long press of the title.
     */
    String userId = "";
    String channelId = "";

    /**
     * 关闭返回按钮点击事件
     */
    View.OnClickListener retListener = new ReturnClickListener(this);
    /**
     * 长按标题栏显示版本、用户和渠道信息
     */
    View.OnLongClickListener longClickTitleListener = new TitleLongClickListener(
            this);

    /**
     * 以下都属于支付方式
     */
    View.OnClickListener AlixListener = new AlixClickListener(this);
    View.OnClickListener YeepayListener = new YeepayClickListener(this);
    View.OnClickListener ShenzhoufuListener = new ShenzhoufuClickListener(this);

    CompoundButton.OnCheckedChangeListener alixCheckBoxListener = new AlixCheckedChangeListener(
            this);
    CompoundButton.OnCheckedChangeListener yeepayCheckBoxListener = new YeepayCheckedChangeListener(
            this);
    CompoundButton.OnCheckedChangeListener shenzhoufuCheckBoxListener = new ShenzhoufuCheckedChangeListener(
            this);

    /**
     * 主要用于关闭进度框，支付成功之后调用paySuccess()并返回一个支付状态给客户端
     */
    Handler mHandler = new PayHandler(this);

    /**
     * Reads the MMY-UID and MMY-PID entries from the application's manifest meta-data.
     * String.valueOf turns an absent key into the text "null", not a null reference. Any
     * exception, including a null metaData bundle, is caught and logged, and userId and channelId
     * keep their previous values.
     */
    final void getUserInfoFromXml() {
        PackageManager pkgm = this.getPackageManager();
        String pkgname = this.getPackageName();
        try {
            ApplicationInfo info = pkgm.getApplicationInfo(pkgname,
                    PackageManager.GET_META_DATA);
            if (info != null) {
                userId = String.valueOf(info.metaData.get("MMY-UID"));

                channelId = String.valueOf(info.metaData.get("MMY-PID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MMYInstance.printLog(this, "getUserIDXml--NameNotFoundException");
        }
    }

    /**
     * Inflates the payhome layout, looking up every resource by name through
     * PayConfig.getResourceId. It wires the return button and the title, shows only the enabled
     * channel rows, applies the skin colours, and sets mainView as the content view. Rows of
     * disabled channels keep their layout state and get no click listener.
     */
    private void setPayView(String skin) {
        View payView = View.inflate(this, PayConfig.getResourceId(this,
                "layout", "payhome"), null);

        mainView = (RelativeLayout) payView.findViewById(PayConfig
                .getResourceId(this, "id", "rl_main_view"));
        titleLayout = (RelativeLayout) payView.findViewById(PayConfig
                .getResourceId(this, "id", "rl_title"));

        payReturn = (ImageView) payView.findViewById(PayConfig.getResourceId(
                this, "id", "pay_ret"));
        payReturn.setOnClickListener(retListener);

        payTitle = (TextView) payView.findViewById(PayConfig.getResourceId(
                this, "id", "tv_title"));
        payTitle.setOnLongClickListener(longClickTitleListener);

        lineView = (ImageView) payView.findViewById(PayConfig.getResourceId(
                this, "id", "iv_mid_line"));

        if (typeOfAlix) {
            alixLayout = (LinearLayout) payView.findViewById(PayConfig
                    .getResourceId(this, "id", "pay_alix"));
            alixLayout.setVisibility(View.VISIBLE);
            alixLayout.setOnClickListener(AlixListener);
        }

        if (typeOfYeepay) {
            yeepayLayout = (LinearLayout) payView.findViewById(PayConfig
                    .getResourceId(this, "id", "pay_yeepay"));
            yeepayLayout.setVisibility(View.VISIBLE);
            yeepayLayout.setOnClickListener(YeepayListener);
        }

        if (typeOfShenzhoufu) {
            shenzhoufuLayout = (LinearLayout) payView.findViewById(PayConfig
                    .getResourceId(this, "id", "pay_shenzhoufu"));
            shenzhoufuLayout.setVisibility(View.VISIBLE);
            shenzhoufuLayout.setOnClickListener(ShenzhoufuListener);
        }

        try {
            // Example: skin "3" selects the green background, title and line colours, and "9"
            // falls to the default blue set. A null or non-numeric skin makes Integer.valueOf
            // throw NumberFormatException. The catch then leaves the layout's own backgrounds.
            switch (Integer.valueOf(skin)) {
            case 1:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_blue"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_blue"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_blue_line"));
                break;
            case 2:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_coffee"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_coffee"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_coffee_line"));
                break;
            case 3:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_green"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_green"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_green_line"));
                break;
            case 4:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_red"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_red"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_red_line"));
                break;
            case 5:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_yellow"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_yellow"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_yellow_line"));
                break;
            case 6:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_black"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_black"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_black_line"));
                break;
            default:
                mainView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "main_bg_blue"));
                titleLayout.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_blue"));
                lineView.setBackgroundResource(PayConfig.getResourceId(this,
                        "color", "top_bg_blue_line"));
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(mainView);
    }

    /**
     * 关闭进度
     */
    void closeProgress() {
        try {
            // mProgress is set to null after dismiss, so a second call, for example from onDestroy
            // after a result, does nothing. Failures of dismiss are swallowed.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回签名类型字段
     */
    String getSignType() {
        // This text is appended as the last field of the Alix pay string and is also passed to
        // sign, which ignores it. RSA is the only type produced.
        return "sign_type=\"RSA\"";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MMYInstance.printLog(this, "requestCode=" + requestCode
                + "  resultCode=" + resultCode + "  data=" + data);

        // Results are routed by the static PAY_TYPE, not by requestCode, so they go to whichever
        // channel was opened last.
        if (PAY_TYPE.equals("0")) {
        	MMYInstance.printLog(this, "Alix：data=" + data);
            resultAlix(data);
        } else if (PAY_TYPE.equals("1")) {
        	MMYInstance.printLog(this, "Yeepay：data=" + data);
            // For Yeepay, a null data Intent is reported as the plugin not being installed, and
            // resultYeepay is not called.
            if (data == null) {
                Toast.makeText(this, "没有安装易宝支付安全插件", Toast.LENGTH_SHORT).show();
            } else {
                resultYeepay(data);
            }
        } else if (PAY_TYPE.equals("2")) {
        	MMYInstance.printLog(this, "Shenzhoufu：data=" + data);
            resultShenzhoufu(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resultAlix(Intent data) {

    }

    /**
     * Rebuilds the plugin's reply as
     * returnCode$customerNumber$requestId$amount$appId$errorMessage$time and signs it with
     * PayConfig.yeepayKey through HmacSigner. The payment is accepted only when this value equals
     * the returned hmac and returnCode is "0". A missing extras bundle only logs.
     */
    private void resultYeepay(Intent data) {
        Bundle bResult = data.getExtras();
        if (bResult == null) {
        	MMYInstance.printLog(this, "支付失败");
        } else {
        	MMYInstance.printLog(this, "支付完成");
            String returnCodeString = bResult.getString("returnCode");
            String customerNumberString = bResult.getString("customerNumber");
            String requestIdString = bResult.getString("requestId");
            String amountString = bResult.getString("amount");
            String appIdString = bResult.getString("appId");
            String errorMsgString = bResult.getString("errorMessage");
            String timeString = bResult.getString("time");
            String checkMsgString = bResult.getString("hmac");
            // A missing error message must become an empty field, not the text "null", or the
            // local HMAC would differ. Example: fields 0, C1, R9, 1.00, A, none and T give
            // "0$C1$R9$1.00$A$$T".
            if (errorMsgString == null) {
                errorMsgString = "";
            }
            StringBuilder message = new StringBuilder();
            message.append(returnCodeString).append("$");
            message.append(customerNumberString).append("$");
            message.append(requestIdString).append("$");
            message.append(amountString).append("$");
            message.append(appIdString).append("$");
            message.append(errorMsgString).append("$");
            message.append(timeString);
            String localCheckMsg = HmacSigner.sign(message.toString(),
                    PayConfig.yeepayKey);
            if (checkMsgString != null && checkMsgString.equals(localCheckMsg)) {
                if (returnCodeString.equals("0")) {
                    // The flag is set before paySuccess so that paySuccess replies RESULT_OK. The
                    // click listeners then also refuse a second payment.
                    PayConfig.payResult = true;
                    paySuccess();
                }
            }
        }
    }

    private void resultShenzhoufu(Intent data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        typeOfAlix = false;
        typeOfYeepay = false;
        typeOfShenzhoufu = false;

        // The launch extras must be present, because bd is used without a null check.
        Bundle bd = this.getIntent().getExtras();
        productName = bd.getString("productName");
        productPrice = bd.getString("productPrice");
        productDesc = bd.getString("productDesc");
        skin = bd.getString("skin");

        MMYInstance.printLog(this, productName + "\t" + productPrice + "\t"
                + productDesc);

        String payType = bd.getString("payType");

        // payType is a set of digit codes matched with contains. For example "02" enables Alix and
        // Shenzhoufu, and "10" enables Alix and Yeepay.
        if (payType != null && payType.contains("0")) {
            typeOfAlix = true;
        }

        if (payType != null && payType.contains("1")) {
            typeOfYeepay = true;
        }

        if (payType != null && payType.contains("2")) {
            typeOfShenzhoufu = true;
        }

        int amount = 0;
        try {
            // Converts the decimal price to hundredths, cutting off the rest: "12.5" gives 1250
            // and "0.004" gives 0. A null or non-numeric price throws into the catch, and amount
            // stays 0.
            amount = (int) (Double.valueOf(productPrice).doubleValue() * 100.0D);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (amount == 0) {
            Toast.makeText(this, "支付金额不正确", Toast.LENGTH_SHORT).show();
            finish();
        }

        // A null payType or one without any of the digits 0, 1 and 2 enables no channel, which
        // also closes the screen.
        if (!(typeOfAlix) && !(typeOfYeepay) && !(typeOfShenzhoufu)) {
            Toast.makeText(this, "服务器连接失败", Toast.LENGTH_SHORT).show();
            finish();
        }

        setPayView(skin);

        SharedPreferences shared = getSharedPreferences(PAY_SELECTED, MODE_PRIVATE);

        // Restores the channel saved by the checked-change listeners. 1, 2 or 3 checks that box
        // and opens Alix, Yeepay or Shenzhoufu at once; 0 or any other value waits for a tap.
        paySelected = shared.getInt("paySelected", 0);

        switch (paySelected) {
        case 1:
            alixCheckBox.setChecked(true);
            showAlix();
            break;
        case 2:
            yeepayCheckBox.setChecked(true);
            showYeepay();
            break;
        case 3:
            shenzhoufuCheckBox.setChecked(true);
            showShenzhoufu();
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MMYInstance.printLog(this, "onDestroy");
        // Dismisses any pay progress dialog still open so that it is not left on the destroyed
        // activity's window.
        closeProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back replies and finishes through clickReturnForResult, and the key still goes on to the
        // superclass. AlixOnCancelListener calls this method with a null event.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            clickReturnForResult();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 如果已经支付成功，就在这里返回支付结果，然后退出界面
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs every time the screen comes back to the front, for example when the
        // Shenzhoufu activity started by showShenzhoufu returns. A payment marked successful while
        // the screen was hidden then closes it with RESULT_OK.
        paySuccess();
    }

    /**
     * 返回时关闭本页面并返回订单信息，结果码表示是否支付成功
     */
    final void clickReturnForResult() {
        // The result code carries the outcome: RESULT_OK when PayConfig.payResult is set, else
        // RESULT_CANCELED. The extras are the same in both cases, and orderId is empty if no order
        // was obtained.
        Intent intent = new Intent();
        intent.setAction("com.pelvodex.pay.main.MMYPayHome");
        intent.putExtra("orderId", orderId);
        intent.putExtra("productName", productName);
        intent.putExtra("productPrice", productPrice);
        intent.putExtra("productDesc", productDesc);
        if (PayConfig.payResult) {
            setResult(RESULT_OK, intent);
            MMYInstance.printLog(this, "keyback");
        } else {
            setResult(RESULT_CANCELED, intent);
            MMYInstance.printLog(this, "keyback");
        }
        finish();
    }

    /**
     * 支付成功时返回订单信息并关闭本页面
     */
    final void paySuccess() {
    	// Nothing happens unless PayConfig.payResult is true. onResume can therefore call this on
    	// every resume, and it has no effect until some channel reports success.
    	MMYInstance.printLog(this, "MMYOrder.payResult=" + PayConfig.payResult);
        if (PayConfig.payResult) {
            Intent intent = new Intent();
            intent.setAction("com.pelvodex.pay.main.MMYPayHome");
            intent.putExtra("orderId", orderId);
            intent.putExtra("productName", productName);
            intent.putExtra("productPrice", productPrice);
            intent.putExtra("productDesc", productDesc);
            setResult(RESULT_OK, intent);
            MMYInstance.printLog(this, "onResume_close");
            finish();
        }
    }

    /**
     * 检验Alix支付所必须的信息
     */
    final boolean checkInfo() {
        // Both partner and seller must be non-empty. showAlix sets them only from a status "1"
        // reply, so after a failed request they keep any values from an earlier success.
        String partner = PayConfig.partner;
        String seller = PayConfig.seller;
        return ((partner != null) && (partner.length() > 0))
                && ((seller != null) && (seller.length() > 0));
    }

    /**
     * 返回一个Alix支付所需要的字段信息>>partner=&seller。。。。。。
     */
    final String getAlixOrderInfo() {
        String orderInfo;
        // Builds key="value" pairs joined by & in a fixed order: partner, seller, out_trade_no,
        // subject, body, total_fee, and the server's Alix notify address. Values go in unescaped,
        // and this exact string is what gets signed. Example: partner P and orderId 7 give
        // partner="P"&seller=...&out_trade_no="7"&...
        orderInfo = "partner=" + "\"" + PayConfig.partner + "\"";
        orderInfo += "&";
        orderInfo += "seller=" + "\"" + PayConfig.seller + "\"";
        orderInfo += "&";
        orderInfo += "out_trade_no=" + "\"" + orderId + "\"";
        orderInfo += "&";
        orderInfo += "subject=" + "\"" + productName + "\"";
        orderInfo += "&";
        orderInfo += "body=" + "\"" + productDesc + "\"";
        orderInfo += "&";
        orderInfo += "total_fee=" + "\"" + productPrice + "\"";
        orderInfo += "&";
        orderInfo += "notify_url=" + "\"" + "http://server.example/paygate/?channel=zhifubao" + "\"";

        return orderInfo;
    }

    /**
     * 向服务器请求订单号
     */
    final String getOrderIdInfo(String channel, String requestAddress,
            String name, String price, String desc) {
    	// A blocking HTTP POST, so it must run off the main thread, as the show methods do. It
    	// sends pay_channel and postdeviceinfo (built by DeviceInfo from channel and product) as a
    	// UTF-8 form. The body is returned only on status 200; any other status or an exception
    	// returns "", which callers treat as no order.
    	DeviceInfo deviceinfo = new DeviceInfo(this);
    	String postDeviceInfo = deviceinfo.buildPayInfo(channel, name, price, desc);

        String orderInfo = "";
        HttpPost httppost = new HttpPost(requestAddress);
        HttpClient httpClient = new DefaultHttpClient();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("pay_channel", channel));
        params.add(new BasicNameValuePair("postdeviceinfo", postDeviceInfo));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse httpResponse = httpClient.execute(httppost);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                orderInfo = EntityUtils.toString(httpResponse.getEntity());
            }

        } catch (Exception e) {
            e.printStackTrace();
            MMYInstance.printLog(this, "post-OrderIdException");
        }
        return orderInfo;
    }

    /**
     * 显示Alix支付
     */
    protected void showAlix() {
    	MMYInstance.printLog(this, "showAlix");
        PAY_TYPE = "0";

        final AlixInstallChecker alixInstallChecker = new AlixInstallChecker(
                this);

        // The request is made only when AlixInstallChecker reports the Alix app as installed.
        // Otherwise the tap only sets PAY_TYPE.
        boolean alixInstalled = alixInstallChecker.isInstalled();

        if (alixInstalled) {
        	getOrderIdProgress = ProgressDialog.show(this, "请稍候", "正在请求订单号...");

            new Thread(new Runnable() {
                public void run() {
                    /**
                     * 注意这里的order是从服务器请求过来的数据返回得到的，不是手机本地
                     */
                    String orderInfoByPHP = getOrderIdInfo(PAY_TYPE,
                            "http://server.example/paygate/request_order_id.php", productName, productPrice,
                            productDesc);
                    // Expected reply: status "1" with order_id, and a nested JSON string
                    // pay_channel_info holding alixPartner, alixSeller, RSAPrivate and RSAPublic.
                    // Both keys pass through KeyDecoder before they are stored in PayConfig.
                    if (!orderInfoByPHP.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    orderInfoByPHP);
                            String message = jsonObject.getString("status");
                            // 服务器成功返回数据
                            if (message.equals("1")) {
                                orderId = jsonObject.getString("order_id");
                                JSONObject jsonObjectAlix = new JSONObject(
                                        jsonObject
                                                .getString("pay_channel_info"));
                                PayConfig.partner = jsonObjectAlix
                                        .getString("alixPartner");
                                PayConfig.seller = jsonObjectAlix
                                        .getString("alixSeller");
                                String privateRSASecret = jsonObjectAlix
                                        .getString("RSAPrivate");
                                String publicRSASecret = jsonObjectAlix
                                        .getString("RSAPublic");

                                PayConfig.rsaPrivateKey = KeyDecoder
                                        .decode(privateRSASecret);
                                PayConfig.rsaPublicKey = KeyDecoder
                                        .decode(publicRSASecret);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            MMYInstance.printLog(MMYPayHome.this,
                                    "json-OrderIdException");
                        }
                    }

                    // 检测是否有partner有，seller
                    if (!checkInfo()) {
                    	// checkInfo also runs after a failed request, so partner and seller kept
                    	// from an earlier success get past it. The outcome then rests on orderId,
                    	// which may also be a value kept from before.
                    	MMYInstance.printLog(MMYPayHome.this, "缺少partner或者seller");
                        sendMessage(MM_GETORDERID_FAILED);
                    } else {
                    	MMYInstance.printLog(MMYPayHome.this, "orderId=" + orderId);
                        if (orderId.equals("")) {
                            sendMessage(MM_GETORDERID_FAILED);
                        } else {
                            // 获取订单号成功
                            sendMessage(MM_START_PAY);

                            // MM_START_PAY is queued first so the order dialog closes. The pay
                            // string becomes info&sign="URL-encoded RSA
                            // signature"&sign_type="RSA". MM_PAY_PROGRESS follows only if
                            // AlixOrderSubmitter accepts the string; its result comes back to
                            // mHandler as code 1.
                            try {
                                String info = getAlixOrderInfo();
                                String signType = getSignType();
                                String sign = sign(signType, info);
                                String encodedSign = URLEncoder.encode(sign);
                                String payInfo = info + "&sign=" + "\"" + encodedSign
                                        + "\"" + "&" + getSignType();
                                AlixOrderSubmitter alixOrderSubmitter = new AlixOrderSubmitter();
                                boolean isSubmit = alixOrderSubmitter.submit(
                                        payInfo, mHandler, 1, MMYPayHome.this);
                                // 订单提交通知
                                if (isSubmit) {
                                    sendMessage(MM_PAY_PROGRESS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Alix支付签名
     */
    String sign(String signType, String info) {
        // Signs info with the RSA private key that showAlix last stored in
        // PayConfig.rsaPrivateKey. signType is accepted but not used.
        return RsaSigner.sign(info, PayConfig.rsaPrivateKey);
    }

    /**
     * 显示神州付
     */
    protected void showShenzhoufu() {
    	MMYInstance.printLog(this, "showShenzhoufu");
        PAY_TYPE = "2";

        // Unlike Alix, this channel needs no installed app. The progress dialog opens right away
        // and the order request starts.
        getOrderIdProgress = ProgressDialog.show(this, "请稍候", "正在请求订单号...");
        new Thread(new Runnable() {
            public void run() {
                /**
                 * 向服务器申请订单号，服务器成功接受客户端的请求之后会返回关于该支付渠道的支付信息
                 */
                String orderInfoByPHP = getOrderIdInfo(PAY_TYPE,
                        "http://server.example/paygate/request_order_id.php", productName, productPrice,
                        productDesc);
                if (!orderInfoByPHP.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(orderInfoByPHP);
                        String message = jsonObject.getString("status");
                        // Only status "1" updates orderId. Here pay_channel_info is not parsed;
                        // the whole raw reply is passed on instead.
                        if (message.equals("1")) {
                            orderId = jsonObject.getString("order_id");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MMYInstance.printLog(MMYPayHome.this,
                                "json-OrderIdException");
                    }
                }
                MMYInstance.printLog(MMYPayHome.this, "orderId=" + orderId);
                if (orderId.equals("")) {
                    sendMessage(MM_GETORDERID_FAILED);
                } else {
                    // 获取订单号成功
                    sendMessage(MM_START_PAY);

                    // On success the whole server reply goes to MMYShenzhoufu as orderIdInfo,
                    // together with the price, and that activity reads the channel details. The
                    // start happens on the worker thread, after MM_START_PAY is queued.
                    Intent intent = new Intent();
                    intent.putExtra("orderIdInfo", orderInfoByPHP);
                    intent.putExtra("productPrice", productPrice);
                    intent.setClass(MMYPayHome.this, MMYShenzhoufu.class);
                    startActivity(intent);
                }
            }
        }).start();
    }

    /**
     * 显示易宝
     */
    protected void showYeepay() {
    	MMYInstance.printLog(this, "showYeepay");
        PAY_TYPE = "1";

        /**
         * 请稍后后面的等待框的控制
         */
        getOrderIdProgress = ProgressDialog.show(this, "请稍候", "正在请求订单号...");
        new Thread(new Runnable() {
            public void run() {
                /**
                 * 向服务器申请订单号，服务器成功接受客户端的请求之后会返回关于该支付渠道的支付信息
                 */
                String orderInfoByPHP = getOrderIdInfo(PAY_TYPE,
                        "http://server.example/paygate/request_order_id.php", productName, productPrice,
                        productDesc);
                if (!orderInfoByPHP.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(orderInfoByPHP);
                        String message = jsonObject.getString("status");
                        // pay_channel_info must carry YeepayCustomerNumber, YeepayCustomerKey and
                        // YeepaySupport. The key is decoded by KeyDecoder into
                        // PayConfig.yeepayKey, the same key resultYeepay later uses to check the
                        // plugin's reply.
                        if (message.equals("1")) {
                            orderId = jsonObject.getString("order_id");

                            JSONObject jsonObjectYeepay = new JSONObject(
                                    jsonObject.getString("pay_channel_info"));
                            PayConfig.yeepayCustomerNumber = jsonObjectYeepay
                                    .getString("YeepayCustomerNumber");
                            PayConfig.yeepayKey = KeyDecoder
                                    .decode(jsonObjectYeepay
                                            .getString("YeepayCustomerKey"));
                            PayConfig.yeepaySupport = jsonObjectYeepay
                                    .getString("YeepaySupport");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MMYInstance.printLog(MMYPayHome.this,
                                "json-OrderIdException");
                    }
                }
                MMYInstance.printLog(MMYPayHome.this, "orderId=" + orderId);
                if (orderId.equals("")) {
                    sendMessage(MM_GETORDERID_FAILED);
                } else {
                    // pay runs on the worker thread right after MM_START_PAY is queued. It uses
                    // orderId as the requestId and the server's Yeepay callback address as the
                    // environment extra.
                    sendMessage(MM_START_PAY);
                    
                    // 这里提交到支付插件
                    pay(PayConfig.yeepayCustomerNumber, orderId, productPrice,
                            productName, productDesc, PayConfig.yeepaySupport,
                            "http://server.example/paygate/?channel=yibaozhifu");

                }
            }
        }).start();
    }

    /**
     * 易宝主动调起支付插件
     */
    final void pay(String customerNumberString, String requestIdString,
            String amountString, String productNameString,
            String productDescriptionString, String supportString,
            String callbackURLString) {

        // The same millisecond timestamp goes into the Intent and into the signed message. The
        // plugin therefore receives the exact value that was signed.
        String timeString = String.valueOf(System.currentTimeMillis());

        Intent intent = new Intent(this, YeepayPlugin.class);
        intent.putExtra("customerNumber", customerNumberString);
        intent.putExtra("requestId", requestIdString);
        intent.putExtra("amount", amountString);
        intent.putExtra("productName", productNameString);
        intent.putExtra("time", timeString);
        intent.putExtra("productDesc", productDescriptionString);
        intent.putExtra("support", supportString);
        intent.putExtra("environment", callbackURLString);

        // The signed message is customerNumber$requestId$amount$productName$time under
        // PayConfig.yeepayKey. Example: C1, 7, 1.00, Gem and 1700 give "C1$7$1.00$Gem$1700".
        // productDesc, support and the callback address are sent unsigned.
        StringBuilder message = new StringBuilder();
        message.append(customerNumberString).append("$");
        message.append(requestIdString).append("$");
        message.append(amountString).append("$");
        message.append(productNameString).append("$");

        String hmacString = HmacSigner.sign(message.append(timeString)
                .toString(), PayConfig.yeepayKey);

        intent.putExtra("hmac", hmacString);
        // The plugin's answer returns to onActivityResult, which routes it to resultYeepay while
        // PAY_TYPE is "1".
        startActivityForResult(intent, PAY_REQUEST_CODE);
    }

    /**
     * Worker threads can call this method. The Message is queued to mHandler, whose PayHandler was
     * created with this activity and so runs handleMessage on the main thread.
     */
    public void sendMessage(int mMessageWhat) {
        Message message = new Message();
        message.what = mMessageWhat;
        mHandler.sendMessage(message);
    }

    /**
     * Treats cancelling a dialog as pressing Back on the given activity. For MMYPayHome this
     * replies through clickReturnForResult and finishes.
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
    	Activity mcontext;

    	public AlixOnCancelListener(Activity context) {
    		mcontext = context;
    	}

    	public void onCancel(DialogInterface dialog) {
    		mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    	}
    }
}
