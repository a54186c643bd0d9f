/*
 * Runs the card-payment path from start to end. setUp opens the pay home through the launcher with
 * skin "1", clicks pay_shenzhoufu and keeps the intent that click starts. Each test then builds a
 * fresh MMYShenzhoufu from that intent. submit fills the spinners and fields as a user would, and
 * the tests read the outcome from toasts, started activities, PayConfig.payResult and the home's
 * result. StubServer treats an order as paid only after markPaid.
 */
package com.pelvodex.pay.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.stub.StubServer;
import com.pelvodex.pay.config.PayConfig;
import com.qike.witchwar.R;
import com.qike.witchwar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardPayTest {

	private ActivityController<MMYPayHome> homeController;
	private MMYPayHome home;
	/**
	 * Captured once in setUp and reused by every openCardScreen call.
	 */
	private Intent cardIntent;

	@Before
	public void setUp() throws Exception {
		// start returns at once when the server is already running, so each test can call it.
		StubServer.start();
		homeController = Robolectric.buildActivity(MMYPayHome.class,
				TestSupport.payIntent(TestSupport.launcher("1"))).setup();
		home = homeController.get();
		// Clears the starts recorded so far, so the wait below only sees what the channel click
		// starts.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(R.id.pay_shenzhoufu).performClick();
		// The click is not expected to start the card screen right away, so the test polls until a
		// start is recorded.
		TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		cardIntent = shadowOf(home).getNextStartedActivity();
	}

	/**
	 * Each call builds a separate screen from the same intent, so a test can reopen it and see
	 * what the previous screen kept.
	 */
	private ActivityController<MMYShenzhoufu> openCardScreen() {
		return Robolectric.buildActivity(MMYShenzhoufu.class, cardIntent).setup();
	}

	/** 选择卡类型和面额（0 为“请选择”），输入序列号和密码并提交 */
	private void submit(MMYShenzhoufu card, int type, int money, String sn, String password) {
		((Spinner) card.findViewById(R.id.spn_card_type)).setSelection(type);
		((Spinner) card.findViewById(R.id.spn_card_money)).setSelection(money);
		// Runs any messages the two setSelection calls posted before the fields are filled and pay
		// is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) card.findViewById(R.id.et_card_sn)).setText(sn);
		((EditText) card.findViewById(R.id.et_card_password)).setText(password);
		// waitForToast compares only the latest toast, so clearing here keeps an older toast from
		// matching.
		ShadowToast.reset();
		card.findViewById(R.id.btn_pay_submit).performClick();
	}

	private void waitForToast(String text) throws Exception {
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void paidCardOrderEndsWithSuccessScreenAndResultOk() throws Exception {
		ActivityController<MMYShenzhoufu> cardController = openCardScreen();
		MMYShenzhoufu card = cardController.get();
		String orderId = ((TextView) card.findViewById(R.id.tv_order_id)).getText().toString();
		assertEquals(home.orderId, orderId);
		assertEquals("10元", ((TextView) card.findViewById(R.id.tv_pay_money)).getText().toString());

		StubServer.markPaid(orderId);
		// Index 1 skips the "please select" entry. The 17-digit serial and 18-digit password meet
		// StubServer's gateway minimum of 10 and 8 digits.
		submit(card, 1, 1, "12345678901234567", "123456789012345678");
		TestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
		Intent successIntent = shadowOf(card).getNextStartedActivity();
		assertEquals(MMYPaySuccess.class.getName(), successIntent.getComponent().getClassName());

		// Robolectric records started activities but does not launch them, so the success screen
		// is built by hand while the card screen is paused behind it.
		cardController.pause();
		MMYPaySuccess success = Robolectric.buildActivity(MMYPaySuccess.class, successIntent).setup().get();
		assertEquals(orderId, ((TextView) success.findViewById(R.id.tv_order_id_success)).getText().toString());
		assertEquals("10元", ((TextView) success.findViewById(R.id.tv_pay_money_success)).getText().toString());
		success.findViewById(R.id.btn_pay_submit_success).performClick();
		assertTrue(success.isFinishing());

		// The card screen is expected to finish once it resumes after the success screen closes.
		// The home is then paused and resumed the same way and must return RESULT_OK with the
		// order id.
		cardController.resume();
		assertTrue(card.isFinishing());
		homeController.pause().resume();
		assertTrue(home.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		assertEquals(orderId, shadowOf(home).getResultIntent().getStringExtra("orderId"));
	}

	@Test
	public void unpaidCardOrderToastsPayFailed() throws Exception {
		MMYShenzhoufu card = openCardScreen().get();
		// No markPaid here, so the order stays unpaid. setUp went through the launcher's pay
		// click, which clears payResult, so false here means this submit never set it.
		submit(card, 1, 1, "12345678901234567", "123456789012345678");
		waitForToast("支付失败");
		assertFalse(PayConfig.payResult);
		assertFalse(card.isFinishing());
	}

	@Test
	public void missingCardTypeIsRefused() throws Exception {
		MMYShenzhoufu card = openCardScreen().get();
		submit(card, 0, 1, "12345678901234567", "123456789012345678");
		waitForToast("请选择充值卡类型");
	}

	@Test
	public void wrongCardIsRefusedAndSavedAsCheckboxesSay() throws Exception {
		ActivityController<MMYShenzhoufu> cardController = openCardScreen();
		MMYShenzhoufu card = cardController.get();
		// Toggles the save-password box before a submit that fails. The reopened screen must show
		// that box unchecked and the password empty, while the serial and its box are kept.
		card.findViewById(R.id.cb_save_password).performClick();
		// The 3-digit serial is below the 10 digits StubServer's gateway requires.
		submit(card, 2, 1, "123", "123456789012345678");
		waitForToast("序列号或者密码错误");
		// The first screen goes through its full shutdown before the second one is built.
		cardController.pause().stop().destroy();

		MMYShenzhoufu next = openCardScreen().get();
		assertEquals("123", ((EditText) next.findViewById(R.id.et_card_sn)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.et_card_password)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.cb_save_sn)).isChecked());
		assertFalse(((CheckBox) next.findViewById(R.id.cb_save_password)).isChecked());
	}
}
