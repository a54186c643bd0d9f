/*
 * Computes HMAC-MD5 over the message's UTF-8 bytes with the UTF-8 key, zero-padded to 32 hex
 * digits, and returns null on any failure.
 */
package com.pelvodex.pay.codec;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5签名，返回小写十六进制
 *
 */
public class HmacSigner {

	public static String sign(String message, String key) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
			return String.format("%032x", new BigInteger(1, mac.doFinal(message.getBytes("UTF-8"))));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
