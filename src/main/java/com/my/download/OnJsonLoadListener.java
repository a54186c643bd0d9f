package com.my.download;

/**
 * listen the json load event 
 *
 */
public interface OnJsonLoadListener 
{
	public void onJsonLoad(Boolean result);
}
