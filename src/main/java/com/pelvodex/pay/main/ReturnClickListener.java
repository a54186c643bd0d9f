/*
 * Sends a tap on the return icon to clickReturnForResult, so it replies and closes the screen the
 * same way the Back key does.
 */
package com.pelvodex.pay.main;

import android.view.View;

class ReturnClickListener implements android.view.View.OnClickListener {

    final MMYPayHome home;

    ReturnClickListener(MMYPayHome mmypayhome) {
        this.home = mmypayhome;
    }

    public void onClick(View v) {
        home.clickReturnForResult();
    }
}
