/*
 * Runs DownLoadService under Robolectric against a stub server that holds version 2.0 of the
 * witchwar update as 100000 seeded random bytes. Full runs start the service with a check-update
 * intent and wait until it stops itself. Direct requestUpdate calls on a service that is only
 * created pin down the result codes: 5 when the version is already the newest, 1 with no active
 * network, and 4 for an answer that can't be decrypted. An older version gets 0, which leads to a
 * download.
 */
package com.fentenix.mpay.downmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.example.stub.StubServer;
import com.qike.witchwar.TestSupport;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownLoadServiceTest {

	private final byte[] apk = new byte[100000];

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Seed 1 makes the bytes the same on every run.
		new Random(1).nextBytes(apk);
		StubServer.putUpdate("witchwar", "2.0", apk);
	}

	private static Intent checkUpdate(String platformId, String version) {
		return new Intent("action_check_update").putExtra("app_platformid", platformId)
				.putExtra("app_newest_ver", version).putExtra("app_type", 1)
				.putExtra("phone_resolution", "480x800").putExtra("wares_id", "1001");
	}

	/** 以检查更新的意图启动服务，等它停止自己 */
	private static DownLoadService run(String platformId, String version) throws Exception {
		DownLoadService service = Robolectric.buildService(DownLoadService.class,
				checkUpdate(platformId, version)).create().startCommand(0, 1).get();
		// Polls until the service reports it stopped itself, which marks the end of a whole
		// check-and-download job.
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	private static DownLoadService created() {
		return Robolectric.buildService(DownLoadService.class).create().get();
	}

	@Test
	public void olderVersionDownloadsNewerFile() throws Exception {
		DownLoadService service = run("witchwar", "1.0");

		File file = new File(service.getFilesDir(), "update_2.0.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// These are the values DownloadThread compared the downloaded file against.
		assertEquals(apk.length, service.fileSize);
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))),
				service.md5);
		assertFalse(service.running);
		assertEquals(0, DownLoadService.activeCount);
	}

	@Test
	public void newestVersionDownloadsNothing() throws Exception {
		DownLoadService service = run("witchwar", "2.0");
		assertEquals(0, service.getFilesDir().list().length);
		assertEquals(9, service.retryCount);

		assertEquals(5, created().requestUpdate("witchwar", "2.0", 1, "480x800"));
	}

	@Test
	public void noActiveNetworkAnswersOne() {
		DownLoadService service = created();
		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(1, service.requestUpdate("witchwar", "1.0", 1, "480x800"));
	}

	@Test
	public void undecryptableAnswerIsRetriedWhileRetriesLast() throws Exception {
		// The stub server knows no platform named unknown, so its answer can't be decrypted and
		// the result is 4.
		assertEquals(4, created().requestUpdate("unknown", "1.0", 1, "480x800"));

		// A full run then repeats the check until retryCount reaches 0, and downloads nothing.
		DownLoadService service = run("unknown", "1.0");
		assertEquals(0, service.retryCount);
		assertEquals(0, service.getFilesDir().list().length);
		assertFalse(service.running);
	}
}
