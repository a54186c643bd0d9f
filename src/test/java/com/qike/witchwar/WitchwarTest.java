/*
 * Checks both ends of the launcher's payment. The pay button must start MMYPayHome with the
 * product extras, the skin and the channel list, and a returned RESULT_OK must appear as a toast
 * with the order id.
 */
package com.qike.witchwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelvodex.pay.config.PayConfig;
import com.pelvodex.pay.main.MMYPayHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WitchwarTest {

	@Test
	public void payButtonOpensPayHomeWithProductAndSkin() {
		// Both flags are set first so the asserts below prove the pay click clears them. Other
		// tests rely on that reset.
		PayConfig.payResult = true;
		PayConfig.payFinished = true;
		Witchwar launcher = TestSupport.launcher("3");
		assertFalse(PayConfig.payResult);
		assertFalse(PayConfig.payFinished);

		Intent intent = TestSupport.payIntent(launcher);
		assertEquals(MMYPayHome.class.getName(), intent.getComponent().getClassName());
		assertEquals("魔法水晶", intent.getStringExtra("productName"));
		assertEquals("10", intent.getStringExtra("productPrice"));
		assertEquals("100颗魔法水晶", intent.getStringExtra("productDesc"));
		assertEquals("3", intent.getStringExtra("skin"));
		// "012" names all three channels, and the home screen built below must show all three.
		assertEquals("012", intent.getStringExtra("payType"));

		// 支付首页显示三个渠道
		MMYPayHome home = TestSupport.payHome(intent);
		assertEquals(View.VISIBLE, home.findViewById(R.id.pay_alix).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.pay_yeepay).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.pay_shenzhoufu).getVisibility());
	}

	@Test
	public void payResultIsShownWithOrderId() {
		Witchwar launcher = TestSupport.launcher("1");
		Intent intent = TestSupport.payIntent(launcher);
		// An orderId of "A100" must come out as the success prefix followed by A100.
		shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK,
				new Intent().putExtra("orderId", "A100"));
		assertEquals("支付成功，订单号：A100", ShadowToast.getTextOfLatestToast());
	}
}
