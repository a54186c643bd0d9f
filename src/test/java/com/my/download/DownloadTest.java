/*
 * Tests DownloadJson and DownloadApk against a stub server that serves a small version JSON and a
 * 2 MiB APK of repeated bytes. Each download reports through a listener that stores its Boolean in
 * loaded. loaded stays null until the callback fires, so every test waits for a non-null value.
 * Successful runs must leave the target file and no .part file; failed or stopped runs must leave
 * neither.
 */
package com.my.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.example.stub.StubServer;
import com.qike.witchwar.R;
import com.qike.witchwar.TestSupport;
import com.qike.witchwar.Witchwar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String APK_URL = "https://down.example/mobile/own_develop/1/game.apk";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Null means the listener hasn't fired yet; AtomicReference makes the value written on the
	 * callback's thread visible to the test thread.
	 */
	private final AtomicReference<Boolean> loaded = new AtomicReference<Boolean>();
	/**
	 * 2 * 1048576 = 2097152 bytes, which the size label shows as 2.0MB.
	 */
	private final byte[] apk = new byte[2 * 1048576];

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Arrays.fill(apk, (byte) 7);
		StubServer.putFile("/mobile/own_develop/1/version.json", "{\"version\":\"1.2\"}".getBytes("UTF-8"));
		StubServer.putFile("/mobile/own_develop/1/game.apk", apk);
	}

	private DownloadJson jsonDownload() {
		DownloadJson download = new DownloadJson();
		download.setJsonLoadListener(new OnJsonLoadListener() {
			public void onJsonLoad(Boolean result) {
				loaded.set(result);
			}
		});
		return download;
	}

	private DownloadApk apkDownload() {
		return new DownloadApk(new OnApkLoadListener() {
			public void onApkLoad(Boolean result, int gameId) {
				// The game id passed to the constructor must come back unchanged in the callback.
				assertEquals(5, gameId);
				loaded.set(result);
			}
		}, 5);
	}

	@Test
	public void jsonIsDownloadedToItsPath() throws Exception {
		// The version subfolder doesn't exist in the fresh temporary folder, so the download must
		// create parent folders.
		File json = new File(folder.getRoot(), "version/version.json");
		jsonDownload().execute(DownloadConstant.JSON_URL, json.getPath());
		TestSupport.waitFor(() -> loaded.get() != null);

		assertEquals(Boolean.TRUE, loaded.get());
		assertEquals("{\"version\":\"1.2\"}", new String(Files.readAllBytes(json.toPath()), "UTF-8"));
		// No .part file may remain next to the target once the download is done.
		assertFalse(new File(json.getPath() + ".part").exists());
	}

	@Test
	public void missingUrlFailsAndLeavesNoFile() throws Exception {
		File json = new File(folder.getRoot(), "missing.json");
		// This path isn't registered on the stub server, so the download fails.
		jsonDownload().execute("https://down.example/mobile/none.json", json.getPath());
		TestSupport.waitFor(() -> loaded.get() != null);

		assertEquals(Boolean.FALSE, loaded.get());
		assertFalse(json.exists());
		assertFalse(new File(json.getPath() + ".part").exists());
	}

	@Test
	public void apkDownloadUpdatesViewsAndNotification() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		TextView size = new TextView(context);
		TextView percentage = new TextView(context);
		RemoteViews remotes = new RemoteViews(context.getPackageName(), R.layout.status_download);
		Notification notif = new Notification();
		notif.contentView = remotes;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The download is given every view it can update: a local progress bar and two labels,
		// plus a notification whose content view is these remote views and the manager to post it
		// with.
		DownloadApk download = apkDownload();
		download.addProgressBar(bar);
		download.addLoadSizeTextView(size);
		download.addloadPercentageTextView(percentage);
		download.addRemote(remotes);
		download.addNotif(notif);
		download.addNotifM(manager);
		File file = new File(folder.getRoot(), "apk/game.apk");
		download.execute(APK_URL, file.getPath());
		TestSupport.waitFor(() -> loaded.get() != null);

		assertEquals(Boolean.TRUE, loaded.get());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertFalse(new File(file.getPath() + ".part").exists());
		assertEquals(100, bar.getProgress());
		// 2097152 bytes of 2097152 show as 2.0MB/2.0MB and as 100.0%.
		assertEquals("2.0MB/2.0MB", size.getText().toString());
		assertEquals("100.0%", percentage.getText().toString());
		// The notification must have been posted under the game screen's download id.
		assertNotNull(shadowOf(manager).getNotification(Witchwar.NOTIFICATION_DOWNLOAD));
		// Applying the remote views inflates them, so the last text and progress pushed into the
		// notification can be read.
		View shown = remotes.apply(context, null);
		assertEquals("进度100%", ((TextView) shown.findViewById(R.id.nf_text)).getText().toString());
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.nf_progress)).getProgress());
	}

	@Test
	public void stoppedApkDownloadFailsAndLeavesNoFile() throws Exception {
		DownloadApk download = apkDownload();
		File file = new File(folder.getRoot(), "game.apk");
		download.execute(APK_URL, file.getPath());
		// Stopping right after execute must end the transfer, report false and remove any partial
		// file.
		download.stopDownload();
		TestSupport.waitFor(() -> loaded.get() != null);

		assertEquals(Boolean.FALSE, loaded.get());
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + ".part").exists());
	}
}
