/*
 * Lazily created process-wide holder; the synchronized getInstance makes concurrent first calls
 * share one instance, whose public context callers set.
 */
package com.fentenix.mpay.app;

import android.content.Context;

/**
 * 保存应用的 Context，供不持有 Context 的类使用
 */
public class AppContext {

    private static AppContext instance;

    public Context context;

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }
}
