/*
 * Writes each message at info level to the platform log under one fixed tag.
 */
package com.pelvodex.pay.main;

import android.content.Context;
import android.util.Log;

/**
 * 支付模块的日志输出
 *
 */
public class MMYInstance {

	private static final String TAG = "MMYPay";

	public static void printLog(Context context, String message) {
		Log.i(TAG, message);
	}
}
