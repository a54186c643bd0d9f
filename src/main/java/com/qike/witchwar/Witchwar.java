/*
 * Game entry screen: tapping pay starts the pay home screen for a fixed product with the typed
 * skin, and the returned result is shown as a toast.
 */
package com.qike.witchwar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvodex.pay.config.PayConfig;
import com.pelvodex.pay.main.MMYPayHome;

/**
 * 游戏入口：购买道具时打开支付首页
 *
 */
public class Witchwar extends Activity {

	/**
	 * Notification id, the same one the download test looks up.
	 */
	public static final int NOTIFICATION_DOWNLOAD = 1;

	private EditText skinEdit = null;

	View.OnClickListener payListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Resets the shared flags so values left by an earlier purchase don't carry into this
			// one.
			PayConfig.payResult = false;
			PayConfig.payFinished = false;

			Intent intent = new Intent(Witchwar.this, MMYPayHome.class);
			intent.putExtra("productName", "魔法水晶");
			intent.putExtra("productPrice", "10");
			intent.putExtra("productDesc", "100颗魔法水晶");
			intent.putExtra("skin", skinEdit.getText().toString());
			intent.putExtra("payType", "012");
			startActivityForResult(intent, MMYPayHome.PAY_REQUEST_CODE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		skinEdit = (EditText) findViewById(R.id.skin_edit);
		findViewById(R.id.pay).setOnClickListener(payListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the pay screen finishes without a result intent, such as on back; the
		// order id then shows as empty.
		String orderId = data == null ? "" : data.getStringExtra("orderId");
		// RESULT_OK gives the success text; any other code, such as a cancel, gives the
		// not-completed text.
		String outcome = resultCode == RESULT_OK ? "支付成功" : "支付未完成";
		Toast.makeText(this, outcome + "，订单号：" + orderId, Toast.LENGTH_SHORT).show();
	}
}
