package com.fentenix.mpay.secmgr;

/**
 * 安全存储。下载服务只创建它，不调用它的方法
 */
public class SecureStore {
}
