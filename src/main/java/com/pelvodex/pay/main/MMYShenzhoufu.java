/*
 * Runs a prepaid phone card payment screen. It reads the order and merchant gateway settings from
 * the launching intent's JSON, lets the user pick a card type and face value and enter the card
 * serial and password, then submits the payment and polls for the outcome. onCreate parses the
 * extras before setMainView builds the views, so the order id and price shown and later checked
 * are already set. The submit click opens a progress dialog and starts a worker thread that
 * encrypts the card data, signs the request with an MD5 digest and sends it by GET; a 200 gateway
 * code leads to polling through resolveResult. Results from that thread reach the UI only as
 * Messages to UIHandler, while the save flags and card fields are shared with the listeners and
 * onStop and persisted in the private "setting" preferences.
 */
package com.pelvodex.pay.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvodex.pay.config.PayConfig;
import com.pelvodex.pay.codec.CardInfoEncryptor;
import com.pelvodex.pay.codec.KeyDecoder;
import com.pelvodex.pay.codec.Md5Helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MMYShenzhoufu extends Activity {

	/**
	 * Codes from 2000 up are local outcomes; they sit above every gateway code handled below (0 to
	 * 917), so both kinds share the one msg.what switch in MMYShenzhoufuHandler.
	 */
	public static final int PAY_BASE = 2000;// 用于定义自己的错误代码
	public static final int PAY_INVALID = PAY_BASE + 1;
	public static final int CARD_TYPE_COMBINE_INVALID = PAY_BASE + 2;
	public static final int PAY_RESULT_SUCCESS = PAY_BASE + 3;
	public static final int PAY_RESULT_FAILED = PAY_BASE + 4;
	public static final int PAY_RESULT_RETURN_FAILED = PAY_BASE + 5;
	public static final String MMYERROR = "error";
	/**
	 * Amount in hundredths of the product price, filled on submit: a price of "12.5" gives 1250.
	 */
	int payMoney = 0;
	/**
	 * Face value chosen in the amount spinner, 0 while the placeholder is selected.
	 */
	int cardMoney = 0;
	/**
	 * Full gateway GET URL, assembled on the worker thread just before getRequestFromShenzhoufu is
	 * called with it.
	 */
	String urlRequestData = "";
	ProgressDialog progressDialog = null;
	/**
	 * Whether the serial and password are persisted; read back from preferences in setMainView and
	 * flipped by the checkbox listeners.
	 */
	boolean saveSn = true;
	boolean savePwd = true;
	/**
	 * Card serial and password as last read from the edit boxes on submit, or as restored from
	 * preferences; onStop persists these values, not the current box text.
	 */
	String sn = "";
	String password = "";

	/**
	 * Name of the private SharedPreferences file used by setMainView, the submit thread and
	 * onStop.
	 */
	String SETTING = "setting";

	/**
	 * Gateway card type code: -1 for the placeholder, 0, 1 or 2 for the three carriers, chosen by
	 * spinner label.
	 */
	int cardTypeCombine = -1;

	// 界面布局
	private RelativeLayout mainView = null;
	private ImageView retShenzhoufu = null;
	TextView orderIdView = null;
	private TextView payMoneyView = null;
	Spinner cardTypeSelect = null;
	Spinner cardMoneySelect = null;
	EditText cardSnEdit = null;
	EditText cardPwdEdit = null;
	private CheckBox saveSnBox = null;
	private CheckBox savePwdBox = null;
	private Button submit = null;

	// adapter
	private ArrayAdapter typeAdapter;
	private ArrayAdapter moneyAdapter;

	// 支付时需要的参数
	int ShenzhoufuVersion = 0;// 接口版本号
	String ShenzhoufuMerId = "";// 神州付商户号
	String ShenzhoufuMerUserName = "";// 商户用户名
	String ShenzhoufuMerUserMail = "";// 商户用户邮箱
	String ShenzhoufuPrivateField = "";// 商户私有域
	String ShenzhoufuVerifyType = "";// 验证类型
	/**
	 * Filled in onCreate from pay_channel_info; the DES key passes through KeyDecoder.decode first
	 * and is used only by CardInfoEncryptor.
	 */
	String ShenzhoufuDesKey = "";// 商户DES密钥
	/**
	 * Appended last to the signed string but never placed in the query itself.
	 */
	String ShenzhoufuPrivateKey = "";// 商户私钥

	/**
	 * orderId stays empty when the order JSON is missing or its status is not "1"; an empty
	 * orderId or productPrice makes the submit thread post PAY_INVALID instead of paying.
	 */
	String orderId = "";
	String productPrice = "";

	/**
	 * 返回按钮监听
	 */
	View.OnClickListener retShenzhoufuListener = new View.OnClickListener() {

		public void onClick(View v) {
			finish();
		}
	};
	/**
	 * 神州付提交按钮监听
	 */
	View.OnClickListener submitListener = new View.OnClickListener() {

		// The dialog is shown on the UI thread before the worker starts; each path through run()
		// ends with a message that makes the handler close it, with code 200 only rewording it
		// while polling continues.
		public void onClick(View v) {
			// 等待进度
			progressDialog = ProgressDialog.show(MMYShenzhoufu.this, "请稍候",
					"正在支付...");

			new Thread(new Runnable() {

				public void run() {
					// 判断页面是否有效
					MMYInstance.printLog(MMYShenzhoufu.this, "-"
							+ orderIdView.getText() + "-");
					// cardMoney is not checked here, so a 0 face value is sent as is; the
					// handler's 915 case is where an invalid face value is reported to the user.
					if (!orderId.equals("") && !productPrice.equals("")) {
						// 判断卡类型
						if (cardTypeCombine == -1) {
							Message message = new Message();
							message.what = CARD_TYPE_COMBINE_INVALID;
							sendMessage(message);
						} else {

							MMYInstance.printLog(MMYShenzhoufu.this,
									"cardMoney-->" + cardMoney);

							// The edit boxes are read from this worker thread, and these fields
							// are what onStop later saves.
							sn = cardSnEdit.getText().toString();
							MMYInstance.printLog(MMYShenzhoufu.this, "sn-->"
									+ sn);
							password = cardPwdEdit.getText().toString();
							MMYInstance.printLog(MMYShenzhoufu.this,
									"password-->******");

							// Face value, serial and password are encrypted together with the
							// decoded DES key; the result goes into the signed string and,
							// URL-encoded, into the query.
							String cardInfo = CardInfoEncryptor.encrypt(String
									.valueOf(cardMoney), sn, password,
									ShenzhoufuDesKey);

							// Price in yuan to integer hundredths, e.g. "12.5" * 100 = 1250.0,
							// cast to 1250.
							payMoney = (int) ((Double.valueOf(productPrice)) * 100);
							// Signed fields are concatenated with no separators in this fixed
							// order, ending with the private key, and the MD5 of the whole string
							// is sent as md5String; the order and values here must match the query
							// fields used to check it.
							String signString = new StringBuilder(
									String.valueOf(ShenzhoufuVersion)).append(
									ShenzhoufuMerId)
									.append(payMoney)
									.append(orderId)
									.append(
											"http://payserver.example/pay/")
									.append("?channel=shenzhouxing").append(
											cardInfo).append(
											ShenzhoufuPrivateField).append(
											ShenzhoufuVerifyType).append(
											ShenzhoufuPrivateKey).toString();
							String md5String = Md5Helper.md5(signString);

							// 保存卡序列号和密码
							SharedPreferences pref = getSharedPreferences(
									SETTING, Activity.MODE_PRIVATE);
							SharedPreferences.Editor prefEditor = pref.edit();
							prefEditor.putBoolean("saveSn", saveSn);
							prefEditor.putBoolean("savePwd", savePwd);
							if (saveSn) {
								prefEditor.putString("sn", sn);
							} else {
								prefEditor.remove("sn");
							}
							if (savePwd) {
								prefEditor.putString("password", password);
							} else {
								prefEditor.remove("password");
							}
							prefEditor.commit();

							try {
								// Only cardInfo and merUserName are URL-encoded; the other values
								// are appended as they are, and the signString parameter is left
								// empty.
								urlRequestData = new StringBuilder(
										"http://pay3.shenzhoufu.com/interface/version3/serverconnszx/entry-noxml.aspx?")
										.append("version=").append(
												ShenzhoufuVersion).append(
												"&merId=").append(
												ShenzhoufuMerId).append(
												"&payMoney=").append(
												payMoney).append("&orderId=")
										.append(orderId)
										.append(
												"&returnUrl=http://payserver.example/pay/?channel=shenzhouxing")
										.append("&cardInfo=")
										.append(
												URLEncoder.encode(cardInfo,
														"utf-8"))
										.append("&merUserName=")
										.append(
												URLEncoder
														.encode(
																ShenzhoufuMerUserName,
																"utf-8"))
										.append("&merUserMail=").append(
												ShenzhoufuMerUserMail).append(
												"&privateField=").append(
												ShenzhoufuPrivateField).append(
												"&verifyType=").append(
												ShenzhoufuVerifyType).append(
												"&cardTypeCombine=").append(
												cardTypeCombine).append(
												"&md5String=")
										.append(md5String).append(
												"&signString=").toString();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							// Blocks this worker thread; 0 means the HTTP call failed, otherwise
							// the value is the gateway's own result code.
							int shenzhoufuResponseCode = getRequestFromShenzhoufu(urlRequestData);
							if (shenzhoufuResponseCode == 200) {
								Message message = new Message();
								message.what = 200;
								sendMessage(message);
								// Polling runs on this same thread after the 200 message is
								// queued, so the dialog text changes before the first 2-second
								// wait ends.
								resolveResult(0);
							} else {
								Message message = new Message();
								message.what = shenzhoufuResponseCode;
								sendMessage(message);
							}
						}
					} else {
						// 页面无效，返回错误信息
						Message message = new Message();
						message.what = PAY_INVALID;
						sendMessage(message);
					}

				}

			}).start();

		}
	};

	/**
	 * 保存卡序列号选项监听
	 */
	CompoundButton.OnCheckedChangeListener saveSnBoxListener = new CompoundButton.OnCheckedChangeListener() {

		// The flag is flipped rather than set from isChecked, so it matches the box only because
		// setMainView ticks the box to match the flag before attaching this listener.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (saveSn) {
				saveSn = false;
			} else {
				saveSn = true;
			}
		}

	};

	/**
	 * Same flip logic as saveSnBoxListener, for the password flag.
	 */
	CompoundButton.OnCheckedChangeListener savePwdBoxListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (savePwd) {
				savePwd = false;
			} else {
				savePwd = true;
			}
		}

	};

	/**
	 * Called from the handler on the UI thread; nulling the field keeps a later call from
	 * dismissing twice.
	 */
	final void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	// 向神州付请求
	final int getRequestFromShenzhoufu(String url) {
		// Returns 0 for a non-200 HTTP status or any exception while connecting or reading, else
		// the szfResponseCode response header, which also defaults to 0 when absent; the body is
		// only logged.
		StringBuffer result = new StringBuffer();
		BufferedReader reader = null;
		int itemStatusCode = 0;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			int statusCode = conn.getResponseCode();
			MMYInstance.printLog(this, "连接神州付服务器，HTTP响应代码：" + statusCode);
			if (statusCode != 200) {
				return 0;
			}
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			MMYInstance.printLog(this, "服务器返回数据：" + result.toString());
			itemStatusCode = conn.getHeaderFieldInt("szfResponseCode", 0);
		} catch (Exception e) {
			MMYInstance.printLog(this, "连接神州付服务器异常，e=" + e);
			return 0;
		}
		// reader is non-null here because every earlier failure returned; a failure to close is
		// only logged and does not change the returned code.
		try {
			MMYInstance.printLog(this, "连接神州付服务器，SZF响应代码：" + itemStatusCode);
			if (itemStatusCode == 200) {
				MMYInstance.printLog(this, "支付处理中,请稍候...");
			}
			reader.close();
		} catch (Exception e) {
			MMYInstance.printLog(this, "连接神州付服务器异常，e=" + e);
		}
		return itemStatusCode;
	}

	/**
	 * 从服务器获取支付结果
	 */
	private String getResultFromServer(String idOrder, String urlS) {
		// POSTs channel and orderId as a form and returns the body for HTTP 200; any other status
		// or an exception yields an empty string, which resolveResult treats as a failed poll.
		String payResult = "";
		HttpPost httpRequest = new HttpPost(urlS);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("channel", "shenzhouxing"));
		params.add(new BasicNameValuePair("orderId", idOrder));
		try {
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(httpentity);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				payResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			MMYInstance.printLog(this, "post-OrderIdException");
		}
		return payResult;
	}

	// 轮询服务器，查询支付结果
	final void resolveResult(int time) {
		// Polls up to ten times with growing waits of (time + 1) * 2000 ms: 2 s, 4 s, up to 20 s,
		// about 110 s in all. A status of "1" ends polling with a success or failure message;
		// anything else, including empty or non-JSON bodies, recurses with the next count.
		if (time < 10) {
			try {
				Thread.sleep((time + 1) * 2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			String payResult = getResultFromServer(orderId,
					"http://payserver.example/pay/request_result.php");
			MMYInstance.printLog(this, "payResult=" + payResult);

			// JSON解析
			boolean jsonCorrect = true;
			try {
				if (payResult != null && payResult.trim().length() > 0) {
					JSONObject jsonObject = new JSONObject(payResult);
					String payStatus = jsonObject.getString("status");
					if (payStatus.equals("1")) {
						String payState = jsonObject.getString("pay_state");
						if (payState.equals("1")) { // payState=1,支付成功
							Message message = new Message();
							message.what = PAY_RESULT_SUCCESS;
							sendMessage(message);
						} else { // 支付失败
							Message message = new Message();
							message.what = PAY_RESULT_FAILED;
							message.obj = jsonObject.getString("pay_code");
							sendMessage(message);
						}
					} else {
						throw new Exception("服务器响应失败 status:" + payStatus);
					}
				} else {
					throw new Exception("服务器返回数据空 payResult:" + payResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MMYInstance.printLog(this, "json-OrderIdException");
				jsonCorrect = false;
			}
			if (!jsonCorrect) { // 获取结果失败，重新请求服务器
				// Recursion, not a loop: the call with time 10 does nothing and returns, so only
				// the frame that just moved time from 9 to 10 sees time == 10 and posts
				// PAY_RESULT_RETURN_FAILED, once.
				resolveResult(++time);
				// 第10次获取结果仍失败
				if (time == 10) {
					// 支付失败，失败原因：服务器无法连接或无返回数据
					Message message = new Message();
					message.what = PAY_RESULT_RETURN_FAILED;
					sendMessage(message);
				}
			}
		}
	}

	// 封装的消息发送方法
	final void sendMessage(Message msg) {
		// Worker threads call this so that all view and toast work happens in handleMessage.
		UIHandler.sendMessage(msg);
	}

	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to that looper and handleMessage runs there.
	 */
	private Handler UIHandler = new MMYShenzhoufuHandler();

	class MMYShenzhoufuHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// First switch only manages the dialog: 200 keeps it open with new text because
			// polling follows, every other code closes it.
			switch (msg.what) {
			case 200:
				progressDialog.setMessage("提交成功，请求支付结果...");
				break;
			default:
				closeProgressDialog();
				break;
			}

			// Second switch reports the code; only some cases show a toast, the rest are logged
			// only, and unknown codes do nothing beyond the dialog closing above.
			switch (msg.what) {
			case 0:
				Toast.makeText(MMYShenzhoufu.this, "网络连接失败", Toast.LENGTH_SHORT)
						.show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "网络连接失败");
				break;
			case 101:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "md5 验证失败");
				break;

			case 102:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "订单号重复");
				break;

			case 103:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "恶意用户");
				break;

			case 104:
				Toast.makeText(MMYShenzhoufu.this, "序列号或者密码错误",
						Toast.LENGTH_SHORT).show();
				MMYInstance
						.printLog(MMYShenzhoufu.this, msg.what + "序列号，密码简单验证失败");
				break;

			case 105:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "密码正处理中");
				break;

			case 106:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "系统繁忙，暂停提交");
				break;

			case 107:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "多次支付时卡内余额不足");
				break;

			case 109:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "des解密失败");
				break;

			case 200:
				Toast.makeText(MMYShenzhoufu.this, "请求成功", Toast.LENGTH_SHORT)
						.show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "请求成功");
				break;

			case 201:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "证书验证失败");
				break;

			case 501:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "插入数据库失败");
				break;

			case 502:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "插入数据库失败");
				break;

			case 902:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "商户参数不全");
				break;

			case 903:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "商户ID 不存在");
				break;

			case 904:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "商户没有激活");
				break;

			case 905:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "商户没有使用该接口的权限");
				break;

			case 906:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "商户没有设置密钥");
				break;

			case 907:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "商户没有设置DES 密钥");
				break;

			case 908:
				Toast.makeText(MMYShenzhoufu.this, "该笔订单已经处理完成",
						Toast.LENGTH_SHORT).show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "该笔订单已经处理完成");
				break;

			case 909:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "该笔订单不符合重新支付的条件");
				break;

			case 910:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "服务器返回地址，不符合规范");
				break;

			case 911:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "该单号，不符合规范");
				break;

			case 912:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "非法订单");
				break;

			case 913:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "该地方卡暂时不支持");
				break;

			case 914:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "支付金额非法");
				break;

			// Posted when orderId or productPrice is empty, for example after onCreate could not
			// parse the order data.
			case PAY_INVALID:
				Toast.makeText(MMYShenzhoufu.this, "当前订单页面无效，请返回后重新支付",
						Toast.LENGTH_SHORT).show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "当前订单页面无效，订单号或者商品价格为空");
				break;

			case CARD_TYPE_COMBINE_INVALID:
				Toast.makeText(MMYShenzhoufu.this, "请选择充值卡类型",
						Toast.LENGTH_SHORT).show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "当前充值卡类型无效");
				break;

			// Passes the order id and price on to MMYPaySuccess; this screen is not finished here,
			// and onResume finishes it later once PayConfig.payFinished is set.
			case PAY_RESULT_SUCCESS:
				Toast.makeText(MMYShenzhoufu.this, "支付成功", Toast.LENGTH_SHORT)
						.show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what + "支付成功");
				// 跳转到支付成功界面
				Intent intent = new Intent();
				intent.putExtra("orderId", orderId);
				intent.putExtra("productPrice", productPrice);
				intent.setClass(MMYShenzhoufu.this, MMYPaySuccess.class);
				startActivity(intent);
				break;

			// msg.obj carries the pay_code string from the result JSON.
			case PAY_RESULT_FAILED:
				Toast.makeText(MMYShenzhoufu.this, "支付失败", Toast.LENGTH_SHORT)
						.show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "支付失败，失败原因：" + msg.obj);
				break;

			case PAY_RESULT_RETURN_FAILED:
				Toast.makeText(MMYShenzhoufu.this, "支付失败", Toast.LENGTH_SHORT)
						.show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "支付失败，失败原因：服务器无法连接或无返回数据");
				break;

			case 915:
				Toast.makeText(MMYShenzhoufu.this, "请先选择充值卡面额",
						Toast.LENGTH_SHORT).show();
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "卡面额非法");
				break;

			case 916:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "商户不支持该充值卡的支付");
				break;

			case 917:
				MMYInstance.printLog(MMYShenzhoufu.this, msg.what
						+ "参数格式不正确");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Resource ids are looked up by name through PayConfig.getResourceId at run time; orderId and
	 * productPrice must already be set because they are copied into the views here.
	 */
	private void setMainView() {
		View currentView = View.inflate(this, PayConfig.getResourceId(this,
				"layout", "shenzhoufu"), null);

		mainView = (RelativeLayout) currentView.findViewById(PayConfig
				.getResourceId(this, "id", "rl_main"));
		retShenzhoufu = (ImageView) currentView.findViewById(PayConfig
				.getResourceId(this, "id", "ret_shenzhoufu"));
		retShenzhoufu.setOnClickListener(retShenzhoufuListener);
		orderIdView = (TextView) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "tv_order_id"));
		orderIdView.setText(orderId);
		payMoneyView = (TextView) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "tv_pay_money"));
		payMoneyView.setText(productPrice + "元");

		cardTypeSelect = (Spinner) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "spn_card_type"));
		List<String> typeList = new ArrayList<String>();
		typeList.add("请选择");
		typeList.add("移动");
		typeList.add("联通");
		typeList.add("电信");
		typeAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, typeList);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cardTypeSelect.setAdapter(typeAdapter);
		cardTypeSelect
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String currentType = cardTypeSelect.getItemAtPosition(
								position).toString();
						// Mapped by label text, so these labels must stay identical to those added
						// to typeList.
						if (currentType.equals("请选择")) {
							cardTypeCombine = -1;
						} else if (currentType.equals("移动")) {
							cardTypeCombine = 0;
						} else if (currentType.equals("联通")) {
							cardTypeCombine = 1;
						} else if (currentType.equals("电信")) {
							cardTypeCombine = 2;
						}
						MMYInstance.printLog(MMYShenzhoufu.this,
								currentType + "\t" + cardTypeCombine);
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

		cardMoneySelect = (Spinner) currentView.findViewById(PayConfig
				.getResourceId(this, "id", "spn_card_money"));
		List<String> moneyList = new ArrayList<String>();
		moneyList.add("请选择");
		moneyList.add("10元");
		moneyList.add("20元");
		moneyList.add("30元");
		moneyList.add("50元");
		moneyList.add("100元");
		moneyList.add("300元");
		moneyList.add("500元");
		moneyAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, moneyList);
		moneyAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cardMoneySelect.setAdapter(moneyAdapter);
		cardMoneySelect
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String currentMoney = cardMoneySelect
								.getItemAtPosition(position).toString();
						// Label to face value; a label not listed leaves cardMoney unchanged.
						if (currentMoney.equals("请选择")) {
							cardMoney = 0;
						} else if (currentMoney.equals("10元")) {
							cardMoney = 10;
						} else if (currentMoney.equals("20元")) {
							cardMoney = 20;
						} else if (currentMoney.equals("30元")) {
							cardMoney = 30;
						} else if (currentMoney.equals("50元")) {
							cardMoney = 50;
						} else if (currentMoney.equals("100元")) {
							cardMoney = 100;
						} else if (currentMoney.equals("300元")) {
							cardMoney = 300;
						} else if (currentMoney.equals("500元")) {
							cardMoney = 500;
						}
						MMYInstance.printLog(MMYShenzhoufu.this, currentMoney + "\t"
								+ cardTypeCombine);
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

		// 回显卡序列号和密码
		SharedPreferences pref = getSharedPreferences(SETTING,
				Activity.MODE_PRIVATE);
		// The stored flags override the field defaults (both true), and the stored serial and
		// password are loaded only when their flag is set.
		saveSn = pref.getBoolean("saveSn", saveSn);
		savePwd = pref.getBoolean("savePwd", savePwd);
		cardSnEdit = (EditText) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "et_card_sn"));
		cardPwdEdit = (EditText) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "et_card_password"));
		if (saveSn) {
			sn = pref.getString("sn", "");
		}
		cardSnEdit.setText(sn);
		if (savePwd) {
			password = pref.getString("password", "");
		}
		cardPwdEdit.setText(password);

		saveSnBox = (CheckBox) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "cb_save_sn"));
		savePwdBox = (CheckBox) currentView.findViewById(PayConfig.getResourceId(
				this, "id", "cb_save_password"));
		// Boxes are ticked before the listeners are attached, so these setChecked calls do not
		// flip the flags.
		if (saveSn) {
			saveSnBox.setChecked(true);
		}
		if (savePwd) {
			savePwdBox.setChecked(true);
		}
		saveSnBox.setOnCheckedChangeListener(saveSnBoxListener);
		savePwdBox.setOnCheckedChangeListener(savePwdBoxListener);

		submit = (Button) currentView.findViewById(PayConfig.getResourceId(this,
				"id", "btn_pay_submit"));
		submit.setOnClickListener(submitListener);

		// The root RelativeLayout found inside the inflated view becomes the content view.
		setContentView(mainView);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which happens later in setMainView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		Bundle data = intent.getExtras();

		// orderIdInfo is a JSON string whose status must be "1"; order_id and the nested
		// pay_channel_info, read as a string and parsed again, supply the order and merchant
		// settings. A missing key or bad status is only logged, leaving the fields at their
		// defaults while the page is still shown.
		String orderIdInfo = data.getString("orderIdInfo");
		productPrice = data.getString("productPrice");

		try {
			if (orderIdInfo != null && orderIdInfo.trim().length() > 0) {
				JSONObject jsonObject = new JSONObject(orderIdInfo);
				String status = jsonObject.getString("status");
				if (status.equals("1")) {
					orderId = jsonObject.getString("order_id");
					JSONObject json = new JSONObject(jsonObject
							.getString("pay_channel_info"));
					ShenzhoufuVersion = json.getInt("ShenzhoufuVersion");
					ShenzhoufuMerId = json.getString("ShenzhoufuMerId");
					ShenzhoufuMerUserName = json
							.getString("ShenzhoufuMerUserNam");
					ShenzhoufuMerUserMail = json
							.getString("ShenzhoufuMerUserMai");
					ShenzhoufuPrivateField = json
							.getString("ShenzhoufuPrivateFie");
					ShenzhoufuVerifyType = json.getString("ShenzhoufuVerifyType");
					ShenzhoufuDesKey = KeyDecoder.decode(json.getString("ShenzhoufuDesKey"));
					ShenzhoufuPrivateKey = json.getString("ShenzhoufuPrivateKey");
				}else{
					throw new Exception("服务器返回失败 status:"+status);
				}
			}else {
				throw new Exception("服务器返回的订单数据为空 orderIdInfo:"+orderIdInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 当前订单页面无效，请返回后重新支付
			MMYInstance.printLog(this, "json-OrderIdException");
		}
		setMainView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 支付流程结束，活动自动结束
		if (PayConfig.payFinished) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Writes the same keys as the submit thread, using sn and password as last read on submit
		// or loaded at start, so edits that were never submitted are not stored.
		super.onStop();

		// 保存卡序列号和密码
		SharedPreferences pref = getSharedPreferences(SETTING,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("saveSn", saveSn);
		prefEditor.putBoolean("savePwd", savePwd);
		if (saveSn) {
			prefEditor.putString("sn", sn);
		} else {
			prefEditor.remove("sn");
		}
		if (savePwd) {
			prefEditor.putString("password", password);
		} else {
			prefEditor.remove("password");
		}
		prefEditor.commit();
	}

}
