/*
 * Checks MMYPayHome's launch handling: which channel views a payType extra shows, the colours a
 * skin chooses, refusal of a zero price or an empty channel list, the cancelled answer on return
 * or back, and the title long-press toast. Every screen is opened through TestSupport, so each
 * intent starts as the launcher builds it and the tests change only single extras.
 */
package com.pelvodex.pay.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;

import com.pelvodex.pay.config.PayConfig;
import com.qike.witchwar.R;
import com.qike.witchwar.TestSupport;
import com.qike.witchwar.Witchwar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMYPayHomeTest {

	/**
	 * Assumes the background is a plain ColorDrawable; any other drawable makes the cast throw.
	 */
	private static int colorOf(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void showsOnlyNamedChannelsInSkinColours() {
		Intent intent = TestSupport.payIntent(TestSupport.launcher("2"));
		// putExtra replaces the launcher's "012" with "2", and only pay_shenzhoufu must stay
		// visible.
		MMYPayHome home = TestSupport.payHome(intent.putExtra("payType", "2"));
		assertEquals(View.GONE, home.findViewById(R.id.pay_alix).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.pay_yeepay).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.pay_shenzhoufu).getVisibility());

		assertEquals(home.getColor(R.color.main_bg_coffee), colorOf(home.findViewById(R.id.rl_main_view)));
		assertEquals(home.getColor(R.color.top_bg_coffee), colorOf(home.findViewById(R.id.rl_title)));
		assertEquals(home.getColor(R.color.top_bg_coffee_line), colorOf(home.findViewById(R.id.iv_mid_line)));

		// A new launcher with skin "6" must switch the main background to the black colour.
		home = TestSupport.payHome("6");
		assertEquals(home.getColor(R.color.main_bg_black), colorOf(home.findViewById(R.id.rl_main_view)));
	}

	@Test
	public void refusesZeroAmountAndMissingChannels() {
		Intent intent = TestSupport.payIntent(TestSupport.launcher("1"));
		// new Intent(intent) copies the launcher's intent, so the empty-payType case below still
		// sends price "10".
		MMYPayHome home = TestSupport.payHome(new Intent(intent).putExtra("productPrice", "0"));
		assertEquals("支付金额不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());

		home = TestSupport.payHome(new Intent(intent).putExtra("payType", ""));
		assertEquals("服务器连接失败", ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
	}

	@Test
	public void returnAndBackKeyHandCallerCancelledWithOrderFields() {
		Witchwar launcher = TestSupport.launcher("1");
		Intent intent = TestSupport.payIntent(launcher);
		MMYPayHome home = TestSupport.payHome(intent);
		home.findViewById(R.id.pay_ret).performClick();
		assertTrue(home.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
		Intent result = shadowOf(home).getResultIntent();
		assertEquals("魔法水晶", result.getStringExtra("productName"));
		assertEquals("10", result.getStringExtra("productPrice"));
		assertEquals("100颗魔法水晶", result.getStringExtra("productDesc"));
		// No order has been requested yet, so the order id comes back empty.
		assertEquals("", result.getStringExtra("orderId"));
		// The launcher shows the unfinished-payment prefix followed by the order id. Here the id
		// is "", so the text ends at the colon.
		shadowOf(launcher).receiveResult(intent, shadowOf(home).getResultCode(), result);
		assertEquals("支付未完成，订单号：", ShadowToast.getTextOfLatestToast());

		home = TestSupport.payHome(intent);
		// Calls onKeyDown directly with a back key-down event, which must finish the screen just
		// as the return button does.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
		assertEquals("魔法水晶", shadowOf(home).getResultIntent().getStringExtra("productName"));
	}

	@Test
	public void titleLongPressShowsVersionUserAndChannel() {
		MMYPayHome home = TestSupport.payHome("1");
		home.findViewById(R.id.tv_title).performLongClick();
		// Must match exactly, including the tab after the version and the tab and space before c.
		assertEquals("v:" + PayConfig.sdkVersion + "\tu:10001\t c:8", ShadowToast.getTextOfLatestToast());
	}
}
