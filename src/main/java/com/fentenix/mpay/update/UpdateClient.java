/*
 * Checks for an update by copying an UpdateRequest's fields into a JSON object and posting it to a
 * fixed URL through the singleton's HttpRequester. The JSON answer is then read into an
 * UpdateResponse. A failed post, an unparsable answer or a missing resultCode all end as null.
 */
package com.fentenix.mpay.update;

import com.fentenix.mpay.network.HttpRequester;
import com.fentenix.mpay.tools.Logger;

import org.json.JSONObject;

/**
 * 向更新服务器检查更新
 */
public class UpdateClient {

    public static final String UPDATE_URL = "http://update.example/mpay/check_update";

    private static UpdateClient instance;

    /**
     * Reached only through getInstance, so the first call to the static checkUpdate also creates
     * the singleton.
     */
    private HttpRequester httpRequester = new HttpRequester();

    public static synchronized UpdateClient getInstance() {
        if (instance == null) {
            instance = new UpdateClient();
        }
        return instance;
    }

    /**
     * @return 服务器的应答，请求失败或应答无法解析时返回 null
     */
    public static UpdateResponse checkUpdate(UpdateRequest request) {
        try {
            JSONObject json = new JSONObject();
            json.put("keySeq", request.keySeq);
            json.put("version", request.version);
            json.put("platformId", request.platformId);
            json.put("resolution", request.resolution);
            json.put("type", request.type);
            json.put("waresId", request.waresId);
            json.put("deviceId", request.deviceId);
            String answer = getInstance().httpRequester.post(UPDATE_URL, json.toString());
            if (answer == null) {
                return null;
            }
            JSONObject rsp = new JSONObject(answer);
            UpdateResponse response = new UpdateResponse();
            // getInt throws when resultCode is absent or not a number, and the catch turns that
            // into null; the other fields are optional and default to 0 or an empty string.
            response.resultCode = rsp.getInt("resultCode");
            response.keySeq = rsp.optInt("keySeq");
            response.fileSize = rsp.optString("fileSize", "");
            response.md5 = rsp.optString("md5", "");
            response.version = rsp.optString("version", "");
            response.url = rsp.optString("url", "");
            response.urlParams = rsp.optString("urlParams", "");
            return response;
        } catch (Exception e) {
            Logger.log("检查更新失败: " + e, "check update failed: " + e);
            return null;
        }
    }
}
