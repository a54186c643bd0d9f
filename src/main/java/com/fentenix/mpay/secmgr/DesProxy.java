/*
 * Decrypts a Base64 DES/ECB/PKCS5 ciphertext with the key KeyManager holds under keySeq, returning
 * null when anything fails, for example a wrong key that breaks the padding, or a null text.
 */
package com.fentenix.mpay.secmgr;

import com.fentenix.mpay.tools.Logger;
import com.fentenix.pay.api.android.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用密钥表中的 DES 密钥解密协议字段
 */
public class DesProxy {

    /**
     * @param text Base64 编码的密文
     * @param keySeq 密钥编号
     * @return 明文，解密失败时返回 null
     */
    public static String decrypt(String text, int keySeq) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyManager.keyOf(keySeq), "DES"));
            return new String(cipher.doFinal(Base64.decode(text.getBytes("UTF-8"))), "UTF-8");
        } catch (Exception e) {
            Logger.log("解密失败: " + e, "decrypt failed: " + e);
            return null;
        }
    }
}
