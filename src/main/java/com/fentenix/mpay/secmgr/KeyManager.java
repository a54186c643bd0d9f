/*
 * Holds sixteen random 8-byte DES keys, made once at class load, and hands them out by sequence
 * number.
 */
package com.fentenix.mpay.secmgr;

import java.security.SecureRandom;

/**
 * 协议密钥表：DES 密钥按编号取用，密钥在启动时生成
 */
public class KeyManager {

    private static final int KEY_COUNT = 16;
    private static final SecureRandom random = new SecureRandom();
    private static final byte[][] keys = new byte[KEY_COUNT][8];

    static {
        for (byte[] key : keys) {
            random.nextBytes(key);
        }
    }

    /** 随机选一个请求用的密钥编号 */
    public static int randomKeySeq() {
        return random.nextInt(KEY_COUNT);
    }

    /** 编号为 keySeq 的 DES 密钥 */
    public static byte[] keyOf(int keySeq) {
        // Wraps by modulo: sequence 17 gives key 1, and 15 plus one gives key 0; a negative
        // sequence throws.
        return keys[keySeq % KEY_COUNT];
    }
}
