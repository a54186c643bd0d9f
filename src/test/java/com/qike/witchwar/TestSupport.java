/*
 * Drives the Witchwar launcher as a user would, picks up the MMYPayHome intent its pay button
 * starts for a result, and lets tests poll for results that come from other threads.
 */
package com.qike.witchwar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvodex.pay.main.MMYPayHome;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * 测试辅助：像用户一样从游戏入口打开支付首页，等待后台线程的结果
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** 打开游戏入口，输入皮肤，点击购买，返回入口和它启动的支付首页意图 */
	public static Witchwar launcher(String skin) {
		Witchwar launcher = Robolectric.buildActivity(Witchwar.class).setup().get();
		((EditText) launcher.findViewById(R.id.skin_edit)).setText(skin);
		launcher.findViewById(R.id.pay).performClick();
		return launcher;
	}

	public static Intent payIntent(Witchwar launcher) {
		// Removes the recorded start, so a second call on the same launcher gets null and then
		// throws on .intent.
		return shadowOf(launcher).getNextStartedActivityForResult().intent;
	}

	public static MMYPayHome payHome(Intent intent) {
		return Robolectric.buildActivity(MMYPayHome.class, intent).setup().get();
	}

	/** 从入口打开支付首页 */
	public static MMYPayHome payHome(String skin) {
		return payHome(payIntent(launcher(skin)));
	}

	/** 一边处理主线程消息一边等待条件成立，最多20秒 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the first idle, so one that is already true returns at
		// once.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("等待超时", System.currentTimeMillis() < deadline);
			// Handles results posted to the main thread by worker threads, then sleeps 20 ms. A
			// full 20 s wait takes about 1000 rounds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
