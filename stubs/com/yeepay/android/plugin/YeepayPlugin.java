/*
 * 替身（stand-in）：易宝支付安全插件的支付界面。
 * 真实插件是另一方的程序，不在本工程中。它用支付服务器替身下发的商户密钥验证请求的 hmac，
 * 订单没有被测试标记为已支付（StubServer.markPaid）时回答未支付（returnCode 1），
 * 并按 returnCode$customerNumber$requestId$amount$appId$errorMessage$time 给回答签名。
 */
package com.yeepay.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.stub.StubServer;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class YeepayPlugin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		String customerNumber = request.getStringExtra("customerNumber");
		String requestId = request.getStringExtra("requestId");
		String amount = request.getStringExtra("amount");
		String signed = customerNumber + "$" + requestId + "$" + amount + "$"
				+ request.getStringExtra("productName") + "$" + request.getStringExtra("time");

		String returnCode;
		String errorMessage;
		if (!hmac(signed).equals(request.getStringExtra("hmac"))) {
			returnCode = "2";
			errorMessage = "hmac验证失败";
		} else if (StubServer.isPaid(requestId)) {
			returnCode = "0";
			errorMessage = "";
		} else {
			returnCode = "1";
			errorMessage = "用户未完成支付";
		}
		String appId = getPackageName();
		String time = String.valueOf(System.currentTimeMillis());

		Intent answer = new Intent();
		answer.putExtra("returnCode", returnCode);
		answer.putExtra("customerNumber", customerNumber);
		answer.putExtra("requestId", requestId);
		answer.putExtra("amount", amount);
		answer.putExtra("appId", appId);
		answer.putExtra("errorMessage", errorMessage);
		answer.putExtra("time", time);
		answer.putExtra("hmac", hmac(returnCode + "$" + customerNumber + "$" + requestId + "$"
				+ amount + "$" + appId + "$" + errorMessage + "$" + time));
		setResult(RESULT_OK, answer);
		finish();
	}

	static String hmac(String message) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(StubServer.yeepayKey.getBytes("UTF-8"), "HmacMD5"));
			return String.format("%032x", new BigInteger(1, mac.doFinal(message.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
