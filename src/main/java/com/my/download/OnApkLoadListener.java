package com.my.download;

/**
 * listen the apk load event 
 *
 */
public interface OnApkLoadListener 
{
	public void onApkLoad(Boolean result, int gameId);
}
