package com.pelvodex.pay.codec;

import com.sun.crypto.provider.SunJCE;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Des加密工具类
 *
 */
public class DesCipher {

	private KeyGenerator keyGenerator;
	private SecretKey secretKey;
	private Cipher cipher;
	private String algorithm = "DES";

	public DesCipher() {
		initCipher();
	}

	/**
	 * Des加密：key为Base64编码的密钥，返回Base64编码的密文
	 */
	public static String desEncrypt(String message, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecureRandom sr = new SecureRandom();
		byte[] rawKey = Base64.decode(key);
		DESKeySpec dks = new DESKeySpec(rawKey);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
		byte[] messageByte = cipher.doFinal(message.getBytes("UTF8"));
		return new String(Base64.encode(messageByte));
	}

	public void initCipher() {
		Security.addProvider(new SunJCE());
		try {
			keyGenerator = KeyGenerator.getInstance(algorithm);
			secretKey = keyGenerator.generateKey();
			cipher = Cipher.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {

			e.printStackTrace();
		}

	}

}
