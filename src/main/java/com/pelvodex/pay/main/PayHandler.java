/*
 * PayHandler turns the codes from MMYPayHome.sendMessage and the Alix submitter into UI actions on
 * the thread that owns it. It opens or dismisses the progress dialogs and reports order failures.
 * For code 1 it checks the Alix result string before marking the payment successful. Every
 * exception in handling is caught and printed.
 */
package com.pelvodex.pay.main;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelvodex.pay.codec.MiscUtils;
import com.pelvodex.pay.codec.PayResultVerifier;
import com.pelvodex.pay.config.PayConfig;

class PayHandler extends Handler {

    final MMYPayHome home;

    PayHandler(MMYPayHome mmypayhome) {
        this.home = mmypayhome;
    }

    public void handleMessage(Message msg) {

        try {

            // The cast runs for every code. Messages from sendMessage carry no obj, so
            // callbackContent is null for them and goes unused.
            String callbackContent = (String) msg.obj;

            switch (msg.what) {
            case 1:

                home.closeProgress();

                try {
                    // Takes the text between resultStatus={ and };memo=. Example:
                    // "resultStatus={9000};memo={}" gives statusStart -1 changed to 0, plus 14,
                    // which is 14, and statusEnd 18, so tradeStatus is "9000". Without "};memo=",
                    // statusEnd is -1, substring throws, and the catch shows the raw content.
                    String tradeStatus = "resultStatus={";

                    int statusStart = callbackContent
                            .indexOf("resultStatus=");

                    statusStart += tradeStatus.length();

                    int statusEnd = callbackContent.indexOf("};memo=");

                    tradeStatus = callbackContent.substring(statusStart,
                            statusEnd);

                    PayResultVerifier payResultVerifier = new PayResultVerifier(
                            callbackContent);
                    int ret = payResultVerifier.verify();
                    // A result of 1 from verify counts as a failed signature check and shows an
                    // alert; any other value counts as verified.
                    if (ret == 1) {
                    	MMYInstance.printLog(home, "验签失败");
                        MiscUtils
                                .showAlertDialog(
                                        home,
                                        "提示",
                                        home.getResources()
                                                .getString(
                                                        com.qike.witchwar.R.string.check_sign_failed),
                                        android.R.drawable.ic_dialog_alert);
                    } else {
                    	MMYInstance.printLog(home, "验签成功");
                        // Only status "9000" marks success and closes the screen through
                        // paySuccess. Any other status resets PayConfig.payResult to false and
                        // leaves the screen open.
                        if (tradeStatus.equals("9000")) {

                            PayConfig.payResult = true;
                            home.paySuccess();

                        } else {
                            PayConfig.payResult = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MiscUtils.showAlertDialog(home, "提示",
                            callbackContent, com.qike.witchwar.R.drawable.info);
                }
                break;

            case MMYPayHome.MM_PAY_PROGRESS:

                // The dialog is stored in home.mProgress so that closeProgress can dismiss it when
                // the code 1 result arrives or the activity is destroyed.
                home.mProgress = MiscUtils.showProgressDialog(home, null,
                        "正在支付", false, true);
                break;

            case MMYPayHome.MM_START_PAY:
            	// Both order outcomes dismiss getOrderIdProgress, which each show method opens
            	// before starting its thread.
            	home.getOrderIdProgress.dismiss();
            	MMYInstance.printLog(home, msg.what + "成功获取订单");
                break;

            case MMYPayHome.MM_GETORDERID_FAILED:
            	home.getOrderIdProgress.dismiss();
                Toast.makeText(home, "获取订单失败，请检查网络连接状况",
                        Toast.LENGTH_SHORT).show();
                MMYInstance.printLog(home, msg.what + "获取订单失败");
                break;
            }

            super.handleMessage(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
