/*
 * SDK initialization entry point, plus collection of statistics selected by cached switches.
 * getInstance wraps the given activity in a new PayConnect, and init records its outcome in the
 * static CALL_FLAG, which PayProxy.onCreate checks before any payment. An empty key shows an error
 * dialog; a non-empty key starts an InitThread. statictiscManager reads three cached switches and
 * runs the matching StatictiscManager collectors.
 */
package com.fentenix.pay.api.android;

import android.app.Activity;
import android.text.TextUtils;

import base.pay.common.log.PayLogger;

import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.CacheHelper;
import com.fentenix.pay.mobile.iapppaysecservice.res2jar.resource.ResourceLoader;
import com.fentenix.pay.mobile.iapppaysecservice.ui.ErrorDialogBuilder;

public class PayConnect {
  Activity activity;
  //  0 not initialized
  //  1 empty key passed to init
  //  2 initialized
  public static int CALL_FLAG = 0;

  private PayConnect(Activity turnActivity) {
    activity = turnActivity;
  }

  /**
   * Creates a PayConnect for the given activity.
   *
   * @param activity
   * @return PayConnect
   */
  public synchronized static PayConnect getInstance(Activity activity) {
    // Returns a new instance on each call; no instance is shared between callers.
    return new PayConnect(activity);
  }

  /**
   * Initializes the SDK; must be called before paying.
   *
   * @param approutkey
   */
  public void init(String approutkey) {
    if (TextUtils.isEmpty(approutkey)) {
      CALL_FLAG = 1;
      ErrorDialogBuilder dialogBuilder = new ErrorDialogBuilder(activity);
      // ResourceLoader is initialized with this activity before getString looks up the message.
      ResourceLoader.init(activity);
      dialogBuilder.setMessage(
              ResourceLoader.getString("pay_warsid_error", new Object[0])).setSingleButton()
              .setOnClickListener(new ErrorDialogListener(this)).show();
    } else {
      // The flag becomes 2 before the thread starts. It means initialization was started, not that
      // InitThread has finished.
      CALL_FLAG = 2;
      PayLogger.log("PayConnect", "init()", "");
      new InitThread(this, approutkey).start();
    }

  }

  /**
   * Collects the statistics enabled by the cached switches.
   *
   * @param json
   */
  public void statictiscManager(String json) {
    CacheHelper sh = new CacheHelper(activity);
    // Each switch defaults to "true" when nothing is cached and is compared case-insensitively, so
    // any other stored value turns that collection off.
    boolean hardInfoSwitch = "true".equalsIgnoreCase(sh.getString("terminal_hard_info_switch", "true"));
    boolean softInfoSwitch = "true".equalsIgnoreCase(sh.getString("terminal_soft_info_switch", "true"));
    boolean appInfoSwitch = "true".equalsIgnoreCase(sh.getString("app_info_switch", "true"));
    StatictiscManager mStatictiscHelper = new StatictiscManager();
    if (hardInfoSwitch) {
      mStatictiscHelper.collectTerminalHardInfo(activity);
    }
    if (softInfoSwitch) {
      mStatictiscHelper.collectTerminalSoftInfo(activity);
    }
    if (appInfoSwitch) {
      mStatictiscHelper.collectAppInfo(json, activity);
    }
  }

}
