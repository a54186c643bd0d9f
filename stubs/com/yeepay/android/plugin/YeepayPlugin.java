/*
 * 替身（stand-in）：易宝支付安全插件的支付界面。
 * 真实插件是另一方的程序，不在本工程中。
 */
package com.yeepay.android.plugin;

import android.app.Activity;
import android.os.Bundle;

public class YeepayPlugin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
