/*
 * Holds the fixed file names, local paths and remote address for the version file and downloaded
 * packages; only SDCARD_APK_PATH is non-final and can be reassigned.
 */
package com.my.download;

@SuppressWarnings("unused")
public class DownloadConstant 
{
	public static final String RELATIVE_JSON_PATH = "version.json";
	
	public static String SDCARD_APK_PATH = "/mnt/sdcard/7kDownload";
	public static final String INSTALL_HELP_TEXT = "点击安装";
	public static final String SDCARD_JSON_PATH = "/data/data/com.qike.witchwar/version/version.json";
	public static final String JSON_URL = "https://down.example/mobile/own_develop/1/version.json";
}
