/*
 * Turns the Base64 key into UTF-8 text, and returns an empty string if decoding throws.
 */
package com.pelvodex.pay.codec;

/**
 * 服务器下发的密钥是密钥文本的Base64编码，这里还原成密钥文本
 *
 */
public class KeyDecoder {

	public static String decode(String key) {
		try {
			return new String(Base64.decode(key), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
