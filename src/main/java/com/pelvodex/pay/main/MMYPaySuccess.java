/*
 * Shows the order number and price taken from the starting intent's extras. Tapping the return
 * icon or the submit button ends the pay flow.
 */
package com.pelvodex.pay.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvodex.pay.config.PayConfig;

/**
 * 支付成功界面：显示订单号和金额，点击返回或按钮结束支付流程
 *
 */
public class MMYPaySuccess extends Activity {

	/**
	 * 结束支付流程，神州付界面和支付首页随后依次关闭
	 */
	View.OnClickListener finishListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Sets the shared flags before finishing, so they already hold their final values when
			// this screen goes away.
			PayConfig.payResult = true;
			PayConfig.payFinished = true;
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The starting intent must carry extras with orderId and productPrice; without extras,
		// data is null and the calls below throw.
		Bundle data = getIntent().getExtras();

		View currentView = View.inflate(this, PayConfig.getResourceId(this,
				"layout", "paysuccess"), null);
		TextView orderIdView = (TextView) currentView.findViewById(PayConfig
				.getResourceId(this, "id", "tv_order_id_success"));
		orderIdView.setText(data.getString("orderId"));
		TextView payMoneyView = (TextView) currentView.findViewById(PayConfig
				.getResourceId(this, "id", "tv_pay_money_success"));
		// A price of "10" shows as 10元.
		payMoneyView.setText(data.getString("productPrice") + "元");

		currentView.findViewById(PayConfig.getResourceId(this, "id",
				"iv_ret_success")).setOnClickListener(finishListener);
		currentView.findViewById(PayConfig.getResourceId(this, "id",
				"btn_pay_submit_success")).setOnClickListener(finishListener);

		setContentView(currentView);
	}
}
