/*
 * Static fields that the pay screens set, reset and read directly, plus a lookup of resource ids
 * by name.
 */
package com.pelvodex.pay.config;

import android.content.Context;

/**
 * 支付模块的配置和各界面共享的状态
 *
 */
public class PayConfig {

	public static final String sdkVersion = "1.0.0";

	// 支付结果，支付成功为true
	public static boolean payResult = false;
	// 支付流程结束，神州付界面自动关闭
	public static boolean payFinished = false;

	// Alix支付的商户信息，从服务器获取
	public static String partner = "";
	public static String seller = "";
	public static String rsaPrivateKey = "";
	public static String rsaPublicKey = "";

	// 易宝支付的商户信息，从服务器获取
	public static String yeepayKey = "";
	public static String yeepayCustomerNumber = "";
	public static String yeepaySupport = "";

	/**
	 * 按名称取应用包中的资源ID
	 */
	public static int getResourceId(Context context, String type, String name) {
		// Returns 0 when no resource has that name and type, and callers then pass that 0 on as an
		// id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
