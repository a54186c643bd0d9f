/*
 * Tests the YeepayPlugin channel. The home starts the plugin for a result, the test runs the
 * plugin activity from that intent, and then hands the plugin's answer back to the home through
 * receiveResult, either intact, altered or missing. Success is judged by PayConfig.payResult and
 * by whether the home finishes with RESULT_OK and its order id.
 */
package com.pelvodex.pay.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.stub.StubServer;
import com.pelvodex.pay.config.PayConfig;
import com.qike.witchwar.R;
import com.qike.witchwar.TestSupport;
import com.yeepay.android.plugin.YeepayPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YeepayPayTest {

	private MMYPayHome home;
	/**
	 * Set by runPlugin; handBack needs it to match the answer to this request.
	 */
	private Intent request;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		home = TestSupport.payHome("1");
	}

	/** 点击易宝渠道，等插件被启动，需要时把订单标记为已支付，然后像设备一样运行插件并取回它的回答 */
	private ShadowActivity runPlugin(boolean paid) throws Exception {
		home.findViewById(R.id.pay_yeepay).performClick();
		// The click is not expected to start the plugin right away, so the test polls for the
		// recorded start.
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MMYPayHome.PAY_REQUEST_CODE, started.requestCode);
		request = started.intent;
		if (paid) {
			// requestId carries the home's order id, so marking it here decides the plugin's
			// returnCode: "0" when paid and "1" when not.
			StubServer.markPaid(request.getStringExtra("requestId"));
		}
		// Robolectric does not launch started activities, so the plugin is built by hand and its
		// result is read from its shadow.
		return shadowOf(Robolectric.buildActivity(YeepayPlugin.class, request).setup().get());
	}

	private void handBack(ShadowActivity plugin, Intent data) {
		// Passes the plugin's own result code with the given data, or null, to the home as the
		// answer to the recorded request.
		shadowOf(home).receiveResult(request, plugin.getResultCode(), data);
	}

	@Test
	public void paidPluginAnswerFinishesWithResultOk() throws Exception {
		ShadowActivity plugin = runPlugin(true);
		assertEquals(StubServer.yeepayCustomerNumber, request.getStringExtra("customerNumber"));
		assertEquals(home.orderId, request.getStringExtra("requestId"));
		assertEquals("10", request.getStringExtra("amount"));
		assertEquals("0", plugin.getResultIntent().getStringExtra("returnCode"));
		handBack(plugin, plugin.getResultIntent());

		// The launcher's pay click in setUp cleared payResult, so true here was set by this
		// answer.
		assertTrue(PayConfig.payResult);
		assertTrue(home.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		assertEquals(home.orderId, shadowOf(home).getResultIntent().getStringExtra("orderId"));
	}

	@Test
	public void unpaidPluginAnswerLeavesScreenOpen() throws Exception {
		ShadowActivity plugin = runPlugin(false);
		assertEquals("1", plugin.getResultIntent().getStringExtra("returnCode"));
		handBack(plugin, plugin.getResultIntent());

		assertFalse(PayConfig.payResult);
		assertFalse(home.isFinishing());
	}

	@Test
	public void answerWithWrongHmacIsNotTakenAsPaid() throws Exception {
		ShadowActivity plugin = runPlugin(true);
		// Copies the paid answer and changes only the amount, from "10" to "0.01". The home must
		// not accept the altered answer.
		handBack(plugin, new Intent(plugin.getResultIntent()).putExtra("amount", "0.01"));

		assertFalse(PayConfig.payResult);
		assertFalse(home.isFinishing());
	}

	@Test
	public void noDataBackToastsMissingPlugin() throws Exception {
		ShadowActivity plugin = runPlugin(true);
		handBack(plugin, null);

		assertEquals("没有安装易宝支付安全插件", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
	}
}
