package com.pelvodex.pay.codec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.pelvodex.pay.main.MMYPayHome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 其他辅助功能类
 *
 */
public class MiscUtils {
	public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		final ProgressDialog dlg = new ProgressDialog(context);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setIndeterminate(indeterminate);
		dlg.setCancelable(false);
		dlg.setOnCancelListener(new MMYPayHome.AlixOnCancelListener((Activity) context));
		dlg.show();
		return dlg;
	}

	/**
	 * 读取输入流的全部行并拼接成字符串（不保留换行），最后关闭流
	 */
	public static String readStream(InputStream inStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * 显示消息框
	 */
	public static void showAlertDialog(Activity activity, String title, String message, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.show();
	}

	/**
	 * 修改文件读取权限
	 * 
	 * @param mod
	 *            读取权限
	 * @param pathName
	 *            文件路径
	 */
	public static void chmod(String mod, String pathName) {
		try {
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(new String[] { "chmod", mod, pathName });
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 字符串分隔转成JSON
	 */
	public static JSONObject splitToJson(String value, String separator) {
		JSONObject json = new JSONObject();
		try {
			String[] arr = value.split(separator);
			for (int i = 0; i < arr.length; i++) {
				String[] temp = arr[i].split("=");
				json.put(temp[0], arr[i].substring((temp[0].length() + 1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
