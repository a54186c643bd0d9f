/*
 * Plain holder whose seven fields checkUpdate copies one to one into the request JSON.
 */
package com.fentenix.mpay.update;

/**
 * 检查更新的请求
 */
public class UpdateRequest {
    public int keySeq;
    public String version;
    public String platformId;
    public String resolution;
    public int type;
    public String waresId;
    public String deviceId;
}
