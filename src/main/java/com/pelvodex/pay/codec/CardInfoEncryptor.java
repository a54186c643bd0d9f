/*
 * DES-encrypts the money, serial and password joined by @, e.g. "50@123@abc"; any exception yields
 * an empty string.
 */
package com.pelvodex.pay.codec;

/**
 * 充值卡信息加密：面额@序列号@密码，DES加密
 *
 */
public class CardInfoEncryptor {

	public static String encrypt(String money, String sn, String password, String desKey) {
		try {
			return DesCipher.desEncrypt(money + "@" + sn + "@" + password, desKey);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
