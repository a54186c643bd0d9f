package com.fentenix.mpay.update;

/**
 * 检查更新的应答。除 resultCode 和 keySeq 外，各字段用编号为 keySeq + 1 的密钥加密
 */
public class UpdateResponse {
    public int resultCode;
    public int keySeq;
    public String fileSize;
    public String md5;
    public String version;
    public String url;
    public String urlParams;
}
