/*
 * 替身（stand-in）：安全支付服务应用里提供 IAlixPay 的 Service。
 * 真实服务属于另一个应用，不在本工程中。它用商户公钥验证订单签名；
 * 订单没有被测试标记为已支付（StubServer.markPaid）时回答用户取消（6001），
 * 已支付时回答 9000，结果用支付服务私钥签名（公钥由支付服务器替身作为 RSAPublic 下发）。
 */
package com.alipay.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.example.stub.StubServer;

import java.net.URLDecoder;
import java.security.Signature;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlixPayService extends Service {

	private static final String SIGN = "&sign=\"";

	private final IAlixPay.Stub binder = new IAlixPay.Stub() {

		public String pay(String orderInfo) {
			if (!orderSigned(orderInfo)) {
				return "resultStatus={4000};memo={订单签名错误};result={}";
			}
			Matcher tradeNo = Pattern.compile("out_trade_no=\"([^\"]*)\"").matcher(orderInfo);
			if (!tradeNo.find() || !StubServer.isPaid(tradeNo.group(1))) {
				return "resultStatus={6001};memo={用户中途取消};result={}";
			}
			String result = orderInfo.substring(0, orderInfo.indexOf(SIGN)) + "&success=\"true\"";
			return "resultStatus={9000};memo={};result={" + result + "&sign_type=\"RSA\"&sign=\""
					+ sign(result) + "\"}";
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** 订单为 内容&sign="URL编码的签名"&sign_type="RSA"，用商户公钥验证 */
	static boolean orderSigned(String orderInfo) {
		try {
			int signStart = orderInfo.indexOf(SIGN);
			String sign = orderInfo.substring(signStart + SIGN.length(), orderInfo.indexOf('"', signStart + SIGN.length()));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(StubServer.merchantKeys.getPublic());
			verifier.update(orderInfo.substring(0, signStart).getBytes("UTF-8"));
			return verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8")));
		} catch (Exception e) {
			return false;
		}
	}

	static String sign(String content) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(StubServer.alixKeys.getPrivate());
			signer.update(content.getBytes("UTF-8"));
			return StubServer.base64(signer.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
