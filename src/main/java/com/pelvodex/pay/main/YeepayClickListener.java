/*
 * Handles a tap on the Yeepay row. It starts showYeepay unless the shared PayConfig.payResult flag
 * shows this purchase already succeeded; then it only shows an already-paid toast.
 */
package com.pelvodex.pay.main;

import android.view.View;
import android.widget.Toast;

import com.pelvodex.pay.config.PayConfig;

class YeepayClickListener implements android.view.View.OnClickListener {

    final MMYPayHome home;

    YeepayClickListener(MMYPayHome mmypayhome) {
        this.home = mmypayhome;
    }

    public void onClick(View v) {
        if (!PayConfig.payResult) {
        	home.showYeepay();
        } else {
            Toast.makeText(home, "亲，该宝贝已经支付过了", Toast.LENGTH_SHORT).show();
        }
    }
}
