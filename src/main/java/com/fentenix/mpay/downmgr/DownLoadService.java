/*
 * An Android started service that checks with the update server. When it receives an
 * "action_check_update" intent, it copies the intent extras into its public fields, resets the
 * retry counter to 10 and starts a DownloadThread with itself. requestUpdate builds an
 * UpdateRequest from those fields plus a random key sequence and the device id, then checks
 * connectivity and sends the request through UpdateClient. It decrypts the response's size, MD5,
 * version, URL and URL parameters into fileSize, md5, version and url, and returns a numeric
 * status that the caller reads together with those fields.
 */
package com.fentenix.mpay.downmgr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fentenix.mpay.app.AppContext;
import com.fentenix.mpay.network.HttpRequester;
import com.fentenix.mpay.secmgr.DesProxy;
import com.fentenix.mpay.secmgr.KeyManager;
import com.fentenix.mpay.secmgr.SecureStore;
import com.fentenix.mpay.tools.Logger;
import com.fentenix.mpay.update.UpdateClient;
import com.fentenix.mpay.update.UpdateRequest;
import com.fentenix.mpay.update.UpdateResponse;

public class DownLoadService extends Service {

    public int updateType;
    public String resolution;
    public String version;
    public String platformId;
    public String newestVersion;
    public String url;
    public int fileSize;
    public String md5;
    public boolean running = false;
    public static int activeCount = 0;
    /**
     * Set to 10 by onStartCommand. requestUpdate decrements it as its first step, so every call
     * counts as an attempt, including calls that return early with 1, 4 or 5.
     */
    int retryCount ;
    SecureStore secureStore=new SecureStore();
    HttpRequester httpRequester=new HttpRequester();
    public String waresId;

    /**
     * Asks the server for an update.
     *
     * @return 0 on success, 1 without network, 4 on a failed or unreadable
     *         response, 5 when no update is needed
     */
    final int requestUpdate(String platformId, String version, int updateType, String resolution) {
        retryCount--;
        UpdateRequest updateReq = new UpdateRequest();
        updateReq.keySeq = KeyManager.randomKeySeq();
        updateReq.version = version;
        updateReq.platformId = platformId;
        updateReq.resolution = resolution;
        updateReq.type = updateType;
        updateReq.waresId = waresId;
        // getDeviceId can return null, for example on a device without telephony. Null becomes the
        // empty string so that deviceId is never null.
        String imei = ((TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (imei == null) {
            imei = "";
        }
        updateReq.deviceId = imei;
        Logger.log("随机生成协议请求的密钥编号: " + updateReq.keySeq, "req key seq: "
                + updateReq.keySeq);
        Logger.log("请求 seq:" + updateReq.keySeq, "req seq:" + updateReq.keySeq);
        Logger.log("请求 version:" + updateReq.version, "req version:" + updateReq.version);
        Logger.log("请求 platformid:" + updateReq.platformId, "req platformid:"
                + updateReq.platformId);
        Logger.log("请求 type:" + updateReq.type, "req type:" + updateReq.type);
        Logger.log("请求 resolution:" + updateReq.resolution, "req resolution:");

        // Connectivity is checked only after the request is built. A return of 1 therefore still
        // uses up a retry and a random key sequence. This lookup goes through the context that
        // onCreate stored in AppContext.
        NetworkInfo netInfo = ((ConnectivityManager) AppContext.getInstance().context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean connectFlag = netInfo != null && netInfo.isAvailable();
        if (!connectFlag) {
            return 1;
        }

        // The instance returned here is discarded, because checkUpdate is called statically.
        UpdateClient.getInstance();
        UpdateResponse updateRsp = UpdateClient.checkUpdate(updateReq);
        if (updateRsp == null)
            return 4;

        // Result code 0 with both url and urlParams empty means no update is needed, and 5 is
        // returned before any decryption. A non-zero result code falls through to decryption and
        // ends in 4 if any field decrypts to empty.
        if (updateRsp.resultCode == 0 && TextUtils.isEmpty(updateRsp.url)
                && TextUtils.isEmpty(updateRsp.urlParams)) {
            return 5;
        }

        String decrypted;

        // Every encrypted field is decrypted with the response's keySeq + 1; for example, keySeq 7
        // decrypts with 8. Fields are assigned as each one succeeds, so a failure later on returns
        // 4 but leaves fileSize, md5 or version already overwritten.
        decrypted = DesProxy.decrypt(updateRsp.fileSize, updateRsp.keySeq + 1);
        if (TextUtils.isEmpty(decrypted))
            return 4;

        int size;
        try {
            // Non-numeric text throws, becomes -1 and returns 4. A decrypted value of exactly "-1"
            // also returns 4.
            size = Integer.parseInt(decrypted);
        } catch (Exception e) {
            Logger.log(e.toString(), e.toString() );
            size =-1;
        
        }
        if (size == -1)
            return 4;
        fileSize = size;
        decrypted = DesProxy.decrypt(updateRsp.md5, updateRsp.keySeq + 1);
        if (TextUtils.isEmpty(decrypted))
            return 4;
        md5 = decrypted;

        decrypted = DesProxy.decrypt(updateRsp.version, updateRsp.keySeq + 1);
        if (TextUtils.isEmpty(decrypted))
            return 4;
        this.version = decrypted;

        decrypted = DesProxy.decrypt(updateRsp.url, updateRsp.keySeq + 1);
        if (TextUtils.isEmpty(decrypted))
            return 4;

        String params = DesProxy.decrypt(updateRsp.urlParams, updateRsp.keySeq + 1);
        if (TextUtils.isEmpty(params))
            return 4;
        // The final URL joins the two decrypted parts with "&". For example, "host/get?a=1" and
        // "b=2" give "host/get?a=1&b=2".
        url = decrypted + "&" + params;

        Logger.log("应答 Md5:" + md5, "rsq Md5:" + md5);
        Logger.log("应答 filesize:" + fileSize, "rsq filesize:" + fileSize);
        Logger.log("应答 url:" + url, "rsp url:" + url);
        Logger.log("应答 version:" + this.version, "rsp version:"
                + this.version);

        return 0;
    }

    void stopDownloadService() {
        Logger.log("停止下载服务!!", "stop service");
        // stopSelf with no start id stops the service no matter how many start requests it has
        // received.
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context in the shared AppContext. requestUpdate reads
        // connectivity through it, so this must run before any update check.
        AppContext.getInstance().context = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or a null action throws inside the try and is swallowed, so no thread
            // starts. Any other action is ignored.
            if (intent.getAction().equals("action_check_update")) {
                platformId = intent.getStringExtra("app_platformid");
                newestVersion = intent.getStringExtra("app_newest_ver");
                updateType = intent.getIntExtra("app_type", -1);
                resolution = intent.getStringExtra("phone_resolution");
                waresId = intent.getStringExtra("wares_id");
                retryCount = 10;
                new DownloadThread(this).start();
            }
        } catch (Exception e) {
        }

        // START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed,
        // without guaranteeing another onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

}
