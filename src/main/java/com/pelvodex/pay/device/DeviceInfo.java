package com.pelvodex.pay.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvodex.pay.config.PayConfig;
import com.pelvodex.pay.main.MMYInstance;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取手机的基本信息
 *
 */
public class DeviceInfo {

	private Context context;
	private String unknownText = "error";
	private String userId = "";
	private String channelId = "";

	public DeviceInfo(Context context) {

		this.context = context;

	}

	/**
	 * 从应用的meta-data中读取用户ID和渠道ID
	 */
	private void loadMetaData() {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo != null) {
					userId = String.valueOf(appInfo.metaData.get("MMY-UID"));
					channelId = String.valueOf(appInfo.metaData.get("MMY-PID"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				MMYInstance.printLog(context, "getUserIDXml--NameNotFoundException");
			}

		} else {
			MMYInstance.printLog(context, "getUserIDXml--PleaseInitializeGEDeviceClass");
		}
	}

	private String getOperator() {
		String operator;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 返回值 MCC + MNC 中国移动为46000
		operator = tm.getSimOperator();
		return operator;
	}

	private String getNetType() {
		String netType = unknownText;
		// 1. 获取当前活动网络
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = "WIFI";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				// 2.得到移动网络类型
				TelephonyManager mTelephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = mTelephonyManager.getNetworkType();
				switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					netType = "SIM-GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					netType = "SIM-EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					netType = "USIM-WCDMA";
					break;
				default:
					netType = info.getSubtype() + "";
					break;
				}
			}
		}
		MMYInstance.printLog(context, "netType=" + netType);
		return netType;
	}

	/**
	 * 用户手机上面安装的非系统应用程序
	 */
	private String getNonSystemPackages() {
		StringBuilder sb = new StringBuilder();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				sb.append(packageInfo.packageName + ",");
			}
		}
		return sb.toString();
	}

	// 返回WiFi的MAC地址，取不到时返回默认值
	private String getMacAddress() {
		String macAddress = unknownText;
		if (context != null) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			macAddress = info.getMacAddress() == null ? unknownText : (info.getMacAddress().length() == 0 ? unknownText
					: info.getMacAddress());
		}
		return macAddress;
	}

	/**
	 * 得到设备唯一标识符IMEI
	 * 
	 * @return IMEI
	 */
	public String getImei() {
		String imei = unknownText;
		if (context != null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = null == telephonyManager.getDeviceId() ? unknownText
					: (telephonyManager.getDeviceId().length() == 0 ? unknownText
							: ((telephonyManager.getDeviceId().toLowerCase().equals("000000000000000")) ? unknownText : telephonyManager.getDeviceId()));
		} else {
			Log.e("getIMEI", "PleaseInitializeGEDeviceClass");
		}
		return imei;
	}

	/**
	 * 读取手机的信息，并打包
	 */
	public String buildPayInfo(String payOperator, String productName, String productPrice, String productDesc) {
		JSONObject jo;
		JSONObject deviceinfo = new JSONObject();
		try {
			jo = new JSONObject();

			String app_name = "";
			String package_name = "";
			String versionName = "";
			int versionCode = -1;
			
			PackageInfo info;
			try {
				info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				app_name = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
				package_name = info.packageName;
				versionName = info.versionName;
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (userId.equals(""))
				loadMetaData();

			MMYInstance.printLog(context, userId + "\t" + channelId);

			deviceinfo.put("userid", userId);
			deviceinfo.put("channelId", channelId);
			deviceinfo.put("productName", productName);
			deviceinfo.put("productPrice", productPrice);
			deviceinfo.put("productDesc", productDesc);
			deviceinfo.put("nettype", getNetType());
			deviceinfo.put("money", productPrice);
			deviceinfo.put("appname", app_name);
			deviceinfo.put("packagename", package_name);
			deviceinfo.put("versionname", versionName);
			deviceinfo.put("versioncode", versionCode);
			deviceinfo.put("imei", getImei());
			deviceinfo.put("mac", getMacAddress());
			deviceinfo.put("os", Build.VERSION.SDK);
			deviceinfo.put("operator", getOperator());
			deviceinfo.put("phonemodels", Build.MODEL);
			deviceinfo.put("packagelist", getNonSystemPackages());
			deviceinfo.put("pay_operator", payOperator);
			deviceinfo.put("sdkversion", PayConfig.sdkVersion);

			jo.put("deviceinfo", deviceinfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return "jsonerror";
		}
		return jo.toString();
	}
}
