/*
 * Logs at info level under one tag, and picks the Chinese text only when the default locale's
 * language is Chinese.
 */
package com.fentenix.mpay.tools;

import android.util.Log;

import java.util.Locale;

/**
 * 日志：中文环境输出中文，其他环境输出英文
 */
public class Logger {

    private static final String TAG = "mpay";

    public static void log(String zh, String en) {
        Log.i(TAG, Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? zh : en);
    }
}
