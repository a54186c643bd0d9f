/*
 * Downloads a URL to a file on a background thread, where params[0] is the URL and params[1] is
 * the target path. Data is written to a sibling ".part" file, and whole-percent progress is
 * published after each chunk. Subclasses stop the loop by clearing isLoop. On success
 * onPostExecute renames the part file to the target; otherwise it deletes it.
 */
package com.my.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadFile extends AsyncTask<String, Integer, Boolean> 
{
	private static final String TAG = "downloadFile";
	//已下载的文件大小
	protected int loadSize ;
	//文件总大小
	protected int totalSize ;
	//是否继续下载
	protected volatile boolean isLoop ;
	//临时文件句柄
	protected File tempFile;
	//最终文件句柄
	protected File finalFile; 
	@Override
	protected Boolean doInBackground(String... params) 
	{
		boolean result = false;
		String fileUrl = params[0];
		String filePath = params[1];
		
		finalFile = new File(filePath);
		// The temp file sits beside the target with a .part suffix, so a half-written file never
		// has the final name.
		tempFile = new File(finalFile.getParentFile(), finalFile.getName() + ".part");
		//check and create the dir
		File dir = tempFile.getParentFile();
		if(!dir.exists())
		{
			boolean ret = dir.mkdirs();
			Log.e(TAG, "create dir :" + ret);
		}
		//如果存在临时文件则删除 
		if(tempFile.exists())
			tempFile.delete();
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection httpConn = null;
		try
		{
			URL url = new URL(fileUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(10 * 1000);
			// getContentLength gives -1 when the server sends no length, and the percentage below
			// divides by this value.
			totalSize = httpConn.getContentLength();
			loadSize = 0;
			httpConn.connect();
			boolean ret = tempFile.createNewFile();
			Log.e(TAG, "create file :" + ret);
			fos = new FileOutputStream(tempFile);
			is = httpConn.getInputStream();
			byte buf[] = new byte[10240];
			int num;
			do
			{
				num = is.read(buf);
				// A read of zero or less marks the end of the stream and is the only successful
				// exit. Leaving through the isLoop check means a stop was requested.
				if(num <= 0)
				{
					result = true;
					break;
				}
				fos.write(buf, 0, num);
				fos.flush();
				loadSize += num;
				// For example, 5,242,880 of 10,485,760 bytes gives 50.
				int progress = (int) (loadSize * 100.0 / totalSize);
				publishProgress(progress);
			} while(isLoop);
			if(!result)
			{
				Log.e(TAG ,"download file interupt, delete the temp file");
				throw new Exception("user stop download apk !!!");
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG , "download file failed, delete the temp file");
			ex.printStackTrace();
			tempFile.delete();
		}
		finally
		{
			try
			{
				fos.close();
			}catch(Exception ex){}
			try
			{
				is.close();
			}catch(Exception ex){}
			if(httpConn != null)
				httpConn.disconnect();
		}
		// Also fails when a stop was requested after the stream ended, so onPostExecute deletes
		// the file.
		return result && isLoop;
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		super.onPostExecute(result);
		if(result)
		{
			tempFile.renameTo(finalFile);
		}
		else
			tempFile.delete();
	}
}
