/*
 * Sends a JSON body by HTTP POST and returns the whole response as a UTF-8 string. It returns null
 * when the status isn't 200 or when any step throws, and callers treat null as a failed request.
 */
package com.fentenix.mpay.network;

import com.fentenix.mpay.tools.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 请求：POST 一段内容，返回服务器的应答
 */
public class HttpRequester {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * @return 应答内容，连接失败或 HTTP 状态不是 200 时返回 null
     */
    public String post(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes such as 201, yields null
            // without the body being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("HTTP 应答码: " + conn.getResponseCode(), "http code: " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; the bytes are decoded
            // only after all of them arrive, so a multibyte character split across two reads stays
            // intact.
            while ((n = in.read(buf)) > 0) {
                answer.write(buf, 0, n);
            }
            in.close();
            return new String(answer.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Logger.log("HTTP 请求失败: " + e, "http request failed: " + e);
            return null;
        }
    }
}
