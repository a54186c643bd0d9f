/*
 * Keeps the payment check boxes exclusive from the Yeepay side and saves the choice. Checking this
 * box unchecks Alix and Shenzhoufu and stores 2 under "paySelected" in the home screen's private
 * preferences. Unchecking it stores 0. The home screen's onCreate reads the value back to reopen
 * Yeepay.
 */
package com.pelvodex.pay.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

class YeepayCheckedChangeListener implements
        android.widget.CompoundButton.OnCheckedChangeListener {

    final MMYPayHome home;

    YeepayCheckedChangeListener(MMYPayHome mmypayhome) {
        this.home = mmypayhome;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
        	// The others are unchecked first, so any listener on them that writes 0 runs before 2
        	// is stored.
        	home.alixCheckBox.setChecked(false);
        	home.shenzhoufuCheckBox.setChecked(false);

            SharedPreferences.Editor editor = home.getSharedPreferences(home.PAY_SELECTED, Context.MODE_PRIVATE).edit();
            home.paySelected = 2;
            editor.putInt("paySelected", home.paySelected);
            editor.commit();
            MMYInstance.printLog(home, "paySelected=" + home.paySelected);
        } else {
        	SharedPreferences.Editor editor = home.getSharedPreferences(home.PAY_SELECTED, Context.MODE_PRIVATE).edit();
            home.paySelected = 0;
            editor.putInt("paySelected", home.paySelected);
            editor.commit();
        }
    }
}
