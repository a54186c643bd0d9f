/*
 * Checks the RSA signature inside the result field of a pay answer against PayConfig.rsaPublicKey.
 * It returns 1 on a bad signature or any error, and 0 otherwise.
 */
package com.pelvodex.pay.codec;

import com.pelvodex.pay.config.PayConfig;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 验证支付服务返回结果的RSA签名
 *
 */
public class PayResultVerifier {

	private static final String SIGN_TYPE = "&sign_type=\"RSA\"";
	private static final String SIGN = "&sign=\"";

	private String content;

	public PayResultVerifier(String content) {
		this.content = content;
	}

	/**
	 * 验签失败返回1，否则返回0
	 */
	public int verify() {
		String result = MiscUtils.splitToJson(content, ";").optString("result", "");
		int signTypeStart = result.indexOf(SIGN_TYPE);
		// A result without the sign_type marker is not checked at all and counts as passing.
		if (signTypeStart < 0) {
			return 0;
		}
		try {
			// 去掉结果块的大括号
			String signContent = result.substring(1, signTypeStart);
			// For the result {a="1"&sign_type="RSA"&sign="xyz"}, the signed text is a="1" and the
			// signature is xyz, read up to the next quote.
			int signStart = result.indexOf(SIGN, signTypeStart) + SIGN.length();
			String sign = result.substring(signStart, result.indexOf("\"", signStart));

			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(PayConfig.rsaPublicKey));
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(key);
			signature.update(signContent.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign)) ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
