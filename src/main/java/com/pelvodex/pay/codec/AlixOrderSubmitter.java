/*
 * Binds the pay service by action and package. Once connected, it calls pay with the stored order
 * on a worker thread, unbinds, and posts the result string to the caller's handler under the
 * caller's what code. submit fills the fields the callback reads before it binds, so one instance
 * serves one order at a time, and a second submit overwrites those fields.
 */
package com.pelvodex.pay.codec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;
import com.qike.witchwar.R;

/**
 * 绑定安全支付服务并提交订单，支付结果通过handler返回
 *
 */
public class AlixOrderSubmitter {

	static final String ALIX_ACTION = "com.alipay.android.app.IAlixPay";

	private String orderInfo;
	private Handler handler;
	private int what;
	private Activity activity;

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			final IAlixPay alixPay = IAlixPay.Stub.asInterface(service);
			// 支付服务的调用可能较慢，不放在主线程
			new Thread(new Runnable() {
				public void run() {
					String result;
					try {
						result = alixPay.pay(orderInfo);
					} catch (Exception e) {
						e.printStackTrace();
						result = activity.getString(R.string.remote_call_failed);
					}
					// Unbinds through the application context because that is the context submit
					// bound with; a remote failure still reaches this point, with the failure text
					// as the result.
					activity.getApplicationContext().unbindService(connection);
					handler.sendMessage(handler.obtainMessage(what, result));
				}
			}).start();
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public boolean submit(String orderInfo, Handler handler, int what, Activity activity) {
		this.orderInfo = orderInfo;
		this.handler = handler;
		this.what = what;
		this.activity = activity;
		Intent intent = new Intent(ALIX_ACTION);
		intent.setPackage(AlixInstallChecker.ALIX_PACKAGE);
		return activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
}
