/*
 * Reports whether the pay service package is installed. When it isn't, it shows a dialog whose
 * confirm button opens the package's market page.
 */
package com.pelvodex.pay.codec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.qike.witchwar.R;

/**
 * 检查是否安装了安全支付服务，没有安装时提示用户去安装
 *
 */
public class AlixInstallChecker {

	static final String ALIX_PACKAGE = "com.alipay.android.app";

	private Activity activity;

	public AlixInstallChecker(Activity activity) {
		this.activity = activity;
	}

	public boolean isInstalled() {
		try {
			activity.getPackageManager().getPackageInfo(ALIX_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// The dialog is only shown here: false is returned at once without waiting for the
			// user, and showing it requires the activity's UI thread.
			new AlertDialog.Builder(activity)
					.setTitle(R.string.confirm_install_hint)
					.setMessage(R.string.confirm_install)
					.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + ALIX_PACKAGE)));
						}
					})
					.setNegativeButton(R.string.Cancel, null)
					.show();
			return false;
		}
	}
}
