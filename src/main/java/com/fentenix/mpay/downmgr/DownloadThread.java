/*
 * Runs one update job for a DownLoadService. It repeats the update check while the check answers 4
 * and the service's retryCount is positive, and downloads only when the final answer is 0.
 * Whatever the outcome, it clears the running flag, lowers the shared activeCount and stops the
 * service. The download streams the service's url into a temporary file beside the target in the
 * app's files directory, hashing the bytes as it writes. It keeps the file only if both the size
 * and the MD5 match the values the service holds.
 */
package com.fentenix.mpay.downmgr;

import com.fentenix.mpay.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 下载线程：检查更新（应答失败时重试），有新版本时下载到应用的文件目录并校验大小和 MD5，最后停止服务
 */
public class DownloadThread extends Thread {

    private final DownLoadService service;

    public DownloadThread(DownLoadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.running = true;
        // activeCount is a static shared by every thread, so both changes take the class lock to
        // keep increments and decrements from interleaving.
        synchronized (DownLoadService.class) {
            DownLoadService.activeCount++;
        }
        try {
            int ret;
            do {
                ret = service.requestUpdate(service.platformId, service.newestVersion,
                        service.updateType, service.resolution);
                Logger.log("检查更新结果: " + ret, "check update result: " + ret);
            } while (ret == 4 && service.retryCount > 0);
            if (ret == 0) {
                download();
            }
        } finally {
            service.running = false;
            synchronized (DownLoadService.class) {
                DownLoadService.activeCount--;
            }
            service.stopDownloadService();
        }
    }

    private void download() {
        File file = new File(service.getFilesDir(), "update_" + service.version + ".apk");
        File temp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(service.url).openConnection();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(temp);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
            out.close();
            in.close();
            // BigInteger(1, …) reads the digest as positive and %032x pads leading zeros, so a
            // digest that starts with byte 0x0a still gives 32 hex digits to compare with the
            // expected MD5.
            String md5 = String.format("%032x", new BigInteger(1, md.digest()));
            if (temp.length() == service.fileSize && md5.equalsIgnoreCase(service.md5) && temp.renameTo(file)) {
                Logger.log("下载完成: " + file, "downloaded: " + file);
                return;
            }
            Logger.log("文件大小或MD5不符", "file size or md5 mismatch");
        } catch (Exception e) {
            Logger.log("下载失败: " + e, "download failed: " + e);
        }
        // Reached on a size or MD5 mismatch, a failed rename or an exception, so no partial .tmp
        // file stays behind.
        temp.delete();
    }
}
