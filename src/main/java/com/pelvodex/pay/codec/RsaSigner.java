/*
 * Decodes the key into a PKCS#8 spec, signs the content's UTF-8 bytes, and returns null instead of
 * throwing when the key is malformed or signing fails; PayResultVerifier checks the same algorithm
 * with the public key.
 */
package com.pelvodex.pay.codec;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA签名：SHA1withRSA，私钥为Base64编码的PKCS#8，返回Base64编码的签名
 *
 */
public class RsaSigner {

	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encode(signature.sign());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
