/*
 * On a long press of the title, reloads the user and channel ids from manifest meta-data and shows
 * them in a toast with PayConfig.sdkVersion. Returning false leaves the event unconsumed, so the
 * view's own long-click handling still runs.
 */
package com.pelvodex.pay.main;

import android.view.View;
import android.widget.Toast;

import com.pelvodex.pay.config.PayConfig;

class TitleLongClickListener implements View.OnLongClickListener {

    final MMYPayHome home;

    TitleLongClickListener(MMYPayHome mmypayhome) {
        this.home = mmypayhome;
    }

    public boolean onLongClick(View v) {
    	home.getUserInfoFromXml();
        Toast.makeText(
                home,
                "v:" + PayConfig.sdkVersion + "\tu:" + home.userId + "\t c:"
                        + home.channelId, Toast.LENGTH_SHORT).show();
        return false;
    }
}
