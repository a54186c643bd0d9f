/*
 * 替身（stand-in）：工程连接的服务器，在本机 127.0.0.1:80 上的一个小 HTTP 服务器。
 * 代替支付服务器（server.example、payserver.example）、充值卡网关（pay3.shenzhoufu.com）
 * 和更新服务器（update.example）；127.0.0.1:443 上的 HTTPS 服务器代替下载服务器（down.example，提供测试交给它的文件）。
 * stubs/hosts 把这些名字指向本机，工程代码里的地址不变。
 * 商户密钥在启动时生成；订单默认未支付，只有测试调用 markPaid 才算已支付。
 */
package com.example.stub;

import com.fentenix.mpay.secmgr.KeyManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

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
	/** 充值卡网关的商户号、DES密钥（Base64）和商户私钥 */
	public static final String szfMerId = digits(6);
	public static final String szfDesKey = base64(randomBytes(8));
	public static final String szfPrivateKey = digits(16);

	private static HttpServer server;
	private static HttpsServer tlsServer;
	private static final AtomicInteger orderCount = new AtomicInteger();
	private static final Map<String, String> orderChannels = new ConcurrentHashMap<String, String>();
	private static final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, String> updateVersions = new ConcurrentHashMap<String, String>();

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/paygate/request_order_id.php", StubServer::requestOrderId);
		server.createContext("/interface/version3/serverconnszx/entry-noxml.aspx", StubServer::cardGateway);
		server.createContext("/pay/request_result.php", StubServer::requestResult);
		server.createContext("/mpay/check_update", StubServer::checkUpdate);
		server.createContext("/mpay/", StubServer::serveFile);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// 下载服务器只走 HTTPS，证书在 JVM 的密钥库里（见 pom 的 stub-tls）
		tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		tlsServer.createContext("/", StubServer::serveFile);
		tlsServer.setExecutor(Executors.newCachedThreadPool());
		tlsServer.start();
	}

	/** 下载服务器：提供测试交给它的文件 */
	private static void serveFile(HttpExchange exchange) throws IOException {
		byte[] file = files.get(exchange.getRequestURI().getPath());
		send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
	}

	/** 测试调用：停止服务器，模拟服务器连接不上 */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			tlsServer.stop(0);
			server = null;
		}
	}

	/** 测试调用：下载服务器在 path 提供这个文件 */
	public static void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	/** 测试调用：更新服务器上 platformId 的最新版本是 version，文件为 data */
	public static void putUpdate(String platformId, String version, byte[] data) {
		updateVersions.put(platformId, version);
		putFile(updatePath(platformId, version), data);
	}

	private static String updatePath(String platformId, String version) {
		return "/mpay/" + platformId + "/" + version + ".apk";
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
			} else if ("2".equals(channel)) {
				info.put("ShenzhoufuVersion", 3);
				info.put("ShenzhoufuMerId", szfMerId);
				info.put("ShenzhoufuMerUserNam", "玩家");
				info.put("ShenzhoufuMerUserMai", "player@server.example");
				info.put("ShenzhoufuPrivateFie", "witchwar");
				info.put("ShenzhoufuVerifyType", "1");
				info.put("ShenzhoufuDesKey", wrapKey(szfDesKey));
				info.put("ShenzhoufuPrivateKey", szfPrivateKey);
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

	/**
	 * 充值卡网关：验证 md5String 和 DES 加密的卡信息（面额@序列号@密码），
	 * 结果放在响应头 szfResponseCode：200 受理，101 md5错误，104 序列号或密码错误，109 DES解密失败，915 没有卡面额
	 */
	private static void cardGateway(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String signed = query.get("version") + query.get("merId") + query.get("payMoney")
				+ query.get("orderId") + query.get("returnUrl") + query.get("cardInfo")
				+ query.get("privateField") + query.get("verifyType") + szfPrivateKey;
		String[] card = desDecrypt(query.get("cardInfo")).split("@", -1);
		int code;
		if (!md5(signed.getBytes(StandardCharsets.UTF_8)).equals(query.get("md5String"))) {
			code = 101;
		} else if (card.length != 3) {
			code = 109;
		} else if (card[0].equals("0")) {
			code = 915;
		} else if (!card[1].matches("[0-9]{10,}") || !card[2].matches("[0-9]{8,}")) {
			code = 104;
		} else {
			code = 200;
		}
		exchange.getResponseHeaders().add("szfResponseCode", String.valueOf(code));
		send(exchange, 200, String.valueOf(code).getBytes(StandardCharsets.UTF_8));
	}

	/** 查询支付结果：订单未被测试标记为已支付时 pay_state 为 0 */
	private static void requestResult(HttpExchange exchange) throws IOException {
		String orderId = parseQuery(readBody(exchange)).get("orderId");
		JSONObject answer = new JSONObject();
		if (orderId == null || !orderChannels.containsKey(orderId)) {
			put(answer, "status", "0");
		} else {
			put(answer, "status", "1");
			put(answer, "pay_state", isPaid(orderId) ? "1" : "0");
			put(answer, "pay_code", isPaid(orderId) ? "0" : "订单未支付");
		}
		send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 检查更新：请求版本低于最新版本时，回答文件大小、MD5、版本、地址和参数，
	 * 用编号为请求 keySeq + 1 的协议密钥 DES 加密；已是最新版本时只回答 resultCode 0；
	 * 不认识的平台或读不懂的请求回答 resultCode 1
	 */
	private static void checkUpdate(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(readBody(exchange));
			String platformId = request.getString("platformId");
			String latest = updateVersions.get(platformId);
			int keySeq = request.getInt("keySeq");
			if (latest == null) {
				throw new IllegalArgumentException("unknown platform " + platformId);
			}
			answer.put("resultCode", 0);
			answer.put("keySeq", keySeq);
			if (compareVersions(latest, request.getString("version")) > 0) {
				String path = updatePath(platformId, latest);
				byte[] file = files.get(path);
				answer.put("fileSize", desEncrypt(String.valueOf(file.length), keySeq + 1));
				answer.put("md5", desEncrypt(md5(file), keySeq + 1));
				answer.put("version", desEncrypt(latest, keySeq + 1));
				answer.put("url", desEncrypt("http://update.example" + path + "?channel=update", keySeq + 1));
				answer.put("urlParams", desEncrypt("version=" + latest, keySeq + 1));
			}
		} catch (Exception e) {
			answer = new JSONObject();
			put(answer, "resultCode", 1);
		}
		send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
					i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/** 用协议密钥表中编号为 keySeq 的密钥加密，Base64 编码 */
	private static String desEncrypt(String text, int keySeq) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KeyManager.keyOf(keySeq), "DES"));
		return base64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 用商户DES密钥解密卡信息，失败时返回空串 */
	private static String desDecrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(szfDesKey), "DES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
