/*
 * Runs the base file download unchanged and reports success or failure to an OnJsonLoadListener
 * after the base class has renamed or deleted the file.
 */
package com.my.download;

import android.util.Log;
import android.widget.ListAdapter;

public class DownloadJson extends DownloadFile 
{
	private static final String TAG = "DownloadJson";
	
	private ListAdapter adapter;
	private OnJsonLoadListener onJsonLoadInterface;
	
	public DownloadJson()
	{
		super();
		// isLoop defaults to false, which would end the read loop after the first chunk.
		this.isLoop = true;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		Log.e(TAG, "start download json file");
	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		return super.doInBackground(params);
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		super.onPostExecute(result);
		if(result)
			Log.e(TAG, "json file download success");
		else
			Log.e(TAG, "json download failed");
		// Called unconditionally, so setJsonLoadListener must be called before the task finishes.
		onJsonLoadInterface.onJsonLoad(result);
	}
	
	public void setJsonLoadListener(OnJsonLoadListener onJsonLoadInterface)
	{
		this.onJsonLoadInterface = onJsonLoadInterface;
	}
	
	public void setAdapter(ListAdapter adapter)
	{
		this.adapter = adapter;
	}
}
