/*
 * 替身（stand-in）：安全支付服务应用对外提供的 Binder 接口。
 * 真实接口随支付服务应用发布，不在本工程中；这里只写工程调用到的成员，
 * 只支持同进程的本地 Binder（测试中由 Robolectric 交给 bindService）。
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {

	/**
	 * 提交签名后的订单，返回 resultStatus={..};memo={..};result={..}
	 */
	String pay(String orderInfo) throws RemoteException;

	abstract class Stub extends Binder implements IAlixPay {

		static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Remote binders give null here; AIDL-generated stubs wrap them in proxies.
		 */
		public static IAlixPay asInterface(IBinder binder) {
			return binder == null ? null : (IAlixPay) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
