/*
 * 替身（stand-in）：工程连接的服务器，在本机 127.0.0.1:80 上的一个小 HTTP 服务器。
 * 代替支付服务器（server.example、payserver.example）。
 * stubs/hosts 把这些名字指向本机，工程代码里的地址不变。
 * 商户密钥在启动时生成；订单默认未支付，只有测试调用 markPaid 才算已支付。
 */
package com.example.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class StubServer {

	private static final SecureRandom random = new SecureRandom();

	/** 商户的RSA密钥：私钥下发给客户端给订单签名，公钥用来验订单 */
	public static final KeyPair merchantKeys = rsaKeys();
	/** 安全支付服务的RSA密钥：公钥下发给客户端验证支付结果 */
	public static final KeyPair alixKeys = rsaKeys();
	public static final String alixPartner = "2088" + digits(12);
	/** 易宝商户编号和商户密钥 */
	public static final String yeepayCustomerNumber = "1000" + digits(7);
	public static final String yeepayKey = digits(32);

	private static HttpServer server;
	private static final AtomicInteger orderCount = new AtomicInteger();
	private static final Map<String, String> orderChannels = new ConcurrentHashMap<String, String>();
	private static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/paygate/request_order_id.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requestOrderId(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** 测试调用：停止服务器，模拟服务器连接不上 */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** 测试调用：把订单标记为已支付 */
	public static void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	public static boolean isPaid(String orderId) {
		return paidOrders.contains(orderId);
	}

	public static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** 下发的密钥：密钥文本再做一次Base64 */
	private static String wrapKey(String keyText) {
		return base64(keyText.getBytes(StandardCharsets.UTF_8));
	}

	private static KeyPair rsaKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digits(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/** 申请订单号：pay_channel 为 0、1、2，postdeviceinfo 为设备信息JSON */
	private static void requestOrderId(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseQuery(readBody(exchange));
		JSONObject answer = new JSONObject();
		try {
			String channel = form.get("pay_channel");
			new JSONObject(form.get("postdeviceinfo")).getJSONObject("deviceinfo");
			JSONObject info = new JSONObject();
			if ("0".equals(channel)) {
				info.put("alixPartner", alixPartner);
				info.put("alixSeller", "seller@server.example");
				info.put("RSAPrivate", wrapKey(base64(merchantKeys.getPrivate().getEncoded())));
				info.put("RSAPublic", wrapKey(base64(alixKeys.getPublic().getEncoded())));
			} else if ("1".equals(channel)) {
				info.put("YeepayCustomerNumber", yeepayCustomerNumber);
				info.put("YeepayCustomerKey", wrapKey(yeepayKey));
				info.put("YeepaySupport", "1,2,3");
			} else {
				throw new IllegalArgumentException("unknown channel " + channel);
			}
			String orderId = "MMY" + System.currentTimeMillis() + orderCount.incrementAndGet();
			orderChannels.put(orderId, channel);
			answer.put("status", "1");
			answer.put("order_id", orderId);
			answer.put("pay_channel_info", info.toString());
		} catch (Exception e) {
			answer = new JSONObject();
			put(answer, "status", "0");
		}
		send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** 解析 a=1&b=2 形式的表单或查询串，值按 UTF-8 解码 */
	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query == null) {
			return values;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
