/*
 * Hashes the text's UTF-8 bytes with MD5; %032x keeps leading zeros, and any failure, including a
 * null text, yields an empty string.
 */
package com.pelvodex.pay.codec;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5摘要，返回32位小写十六进制
 *
 */
public class Md5Helper {

	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
