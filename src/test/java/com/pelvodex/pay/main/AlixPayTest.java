/*
 * Drives the Alix channel of the pay home screen end to end under Robolectric. A stub server
 * issues orders and records payment. A fake device-side pay service, installed by package and
 * bound by intent, answers with the AlixPayService result, optionally with the amount altered. The
 * tests cover a paid order, an unpaid answer, a tampered signature, a missing pay service and an
 * unreachable server.
 */
package com.pelvodex.pay.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.alipay.android.app.AlixPayService;
import com.alipay.android.app.IAlixPay;
import com.example.stub.StubServer;
import com.pelvodex.pay.config.PayConfig;
import com.qike.witchwar.R;
import com.qike.witchwar.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlixPayTest {

	private static final String ALIX = "com.alipay.android.app";

	private MMYPayHome home;
	private String answer;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Clears the merchant fields so each test starts without values that a previous test
		// fetched.
		PayConfig.partner = "";
		PayConfig.seller = "";
		home = TestSupport.payHome("1");
	}

	@After
	public void tearDown() throws Exception {
		// Restarts the server because the unreachable-server test stops it, and later tests need
		// it running.
		StubServer.start();
	}

	/** 设备的一方：安装支付服务应用，并把它的 binder 交给 bindService；tamper 为真时篡改支付金额 */
	private void installAlix(final boolean tamper) {
		PackageInfo info = new PackageInfo();
		info.packageName = ALIX;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = ALIX;
		// Registering the package makes AlixInstallChecker see the pay service as installed.
		shadowOf(home.getPackageManager()).installPackage(info);

		final IAlixPay service = IAlixPay.Stub.asInterface(
				Robolectric.setupService(AlixPayService.class).onBind(null));
		IAlixPay.Stub binder = new IAlixPay.Stub() {
			public String pay(String orderInfo) throws RemoteException {
				String result = service.pay(orderInfo);
				// Replaces total_fee="10" with "0.01" after the service has signed the answer, so
				// the signed text no longer matches it.
				answer = tamper ? result.replace("total_fee=\"10\"", "total_fee=\"0.01\"") : result;
				return answer;
			}
		};
		// Matches the action-and-package intent that AlixOrderSubmitter binds with, so its
		// bindService receives this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ALIX + ".IAlixPay").setPackage(ALIX),
				new ComponentName(ALIX, AlixPayService.class.getName()), binder);
	}

	/** 点击Alix渠道，等到订单号取到（此时服务尚未连接），需要时标记已支付 */
	private void payWithAlix(boolean paid) throws Exception {
		home.findViewById(R.id.pay_alix).performClick();
		// Polls up to 20 seconds for the order id the home screen fetches; if none arrives,
		// orderId stays empty and the later asserts fail.
		long deadline = System.currentTimeMillis() + 20000;
		while (home.orderId.equals("") && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		if (paid) {
			// Marking the order paid before the service connects makes the pay answer report a
			// paid order, as the 9000 and 6001 tests show.
			StubServer.markPaid(home.orderId);
		}
	}

	/** 支付进度框已显示又已关闭：支付结果已处理 */
	private boolean payAnswerHandled() {
		return ShadowDialog.getLatestDialog() != home.getOrderIdProgress && home.mProgress == null;
	}

	@Test
	public void paidOrderFinishesWithResultOk() throws Exception {
		installAlix(false);
		payWithAlix(true);
		TestSupport.waitFor(() -> home.isFinishing());

		// Status 9000 and the order number in out_trade_no confirm that the answer came for this
		// order.
		assertTrue(answer.startsWith("resultStatus={9000}"));
		assertTrue(answer.contains("out_trade_no=\"" + home.orderId + "\""));
		assertTrue(PayConfig.payResult);
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		assertEquals(home.orderId, shadowOf(home).getResultIntent().getStringExtra("orderId"));
	}

	@Test
	public void unpaidAnswerLeavesScreenOpen() throws Exception {
		installAlix(false);
		payWithAlix(false);
		TestSupport.waitFor(this::payAnswerHandled);

		assertTrue(answer.startsWith("resultStatus={6001}"));
		assertFalse(PayConfig.payResult);
		assertFalse(home.isFinishing());
	}

	@Test
	public void answerWithBrokenSignShowsCheckSignFailed() throws Exception {
		installAlix(true);
		payWithAlix(true);
		// The altered amount no longer matches the signature, so the screen shows the
		// check_sign_failed message and stays open.
		TestSupport.waitFor(() -> home.getString(R.string.check_sign_failed).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		assertFalse(PayConfig.payResult);
		assertFalse(home.isFinishing());
	}

	@Test
	public void missingPayServiceAsksToInstallAndRequestsNoOrder() {
		home.findViewById(R.id.pay_alix).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.confirm_install), shadowOf(dialog).getMessage());
		assertEquals(home.getString(R.string.confirm_install_hint), shadowOf(dialog).getTitle());
		// No order was requested, so the order-id progress dialog was never created.
		assertNull(home.getOrderIdProgress);
	}

	@Test
	public void unreachableServerFailsEveryChannelWithToast() throws Exception {
		installAlix(false);
		StubServer.stop();
		// Each channel is clicked in turn; resetting the toasts first makes the wait see this
		// channel's toast rather than the previous one.
		for (int channel : new int[] { R.id.pay_alix, R.id.pay_yeepay, R.id.pay_shenzhoufu }) {
			ShadowToast.reset();
			home.findViewById(channel).performClick();
			TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("获取订单失败，请检查网络连接状况", ShadowToast.getTextOfLatestToast());
			assertFalse(home.getOrderIdProgress.isShowing());
		}
	}
}
