/*
 * Extends the generic background file download to drive a progress display. Each progress value
 * from the base read loop is pushed to every registered progress bar and text view and, when a
 * RemoteViews layout is attached, to a notification. The notification layout, manager and
 * notification are set through the add methods before the task runs. Completion is reported to the
 * listener with the game id after the base class has renamed or deleted the file.
 */
package com.my.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.qike.witchwar.R;
import com.qike.witchwar.Witchwar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * download apk file runing in background
 */
@SuppressWarnings("unused")
public class DownloadApk extends DownloadFile
{
	private static final String TAG = "downloadFile";
	private OnApkLoadListener listener ;
	private RemoteViews remotes;
	private Notification notif;
	private NotificationManager notifM;
	private List<ProgressBar> progressBars;
	private List<TextView> loadSizeTViews;
	private List<TextView> loadPercentageTViews;
	private int gameId;
	/**
	 * Time of the last notification refresh, used to throttle notification updates to about one
	 * per second.
	 */
	long currentTimes = System.currentTimeMillis();
	
	public DownloadApk(OnApkLoadListener listener , int gameId) 
	{
		super();
		this.listener = listener ;
		this.remotes  = null;
		this.gameId   = gameId;
		// isLoop defaults to false, which would end the base read loop after its first chunk and
		// fail the download.
		this.isLoop   = true;
		progressBars  		  = new ArrayList<ProgressBar>();
		loadSizeTViews 		  = new ArrayList<TextView>();
		loadPercentageTViews  = new ArrayList<TextView>();
	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		return super.doInBackground(params);
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		Log.e(TAG, "start download apk");
	}

	@Override
	protected void onPostExecute(Boolean result) 
	{
		super.onPostExecute(result);
		// Runs after super, so on success the file already has its final name when the listener is
		// told.
		listener.onApkLoad(result , gameId);
	}
	
	public void addProgressBar(ProgressBar progressBar)
	{
		progressBars.add(progressBar);
	}
	
	public void addLoadSizeTextView(TextView loadSizeTView)
	{
		loadSizeTViews.add(loadSizeTView);
	}

	public void addloadPercentageTextView(TextView loadPercentageTView)
	{
		loadPercentageTViews.add(loadPercentageTView);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		super.onProgressUpdate(values);
		if(remotes != null)
		{
			// Refreshes only when more than 1000 ms have passed or the value is 100, so reaching
			// 100 is always shown. For example, updates at 3 and 7 percent within one second give
			// a single refresh. If remotes is set, addNotifM and addNotif must also have been
			// called.
			if(System.currentTimeMillis() - currentTimes > 1000 || values[0] == 100)
			{
				currentTimes = System.currentTimeMillis();
				remotes.setProgressBar( R.id.nf_progress, 100, values[0], false);
				remotes.setTextViewText(R.id.nf_text, "进度" + values[0] + "%");
				notifM.notify(Witchwar.NOTIFICATION_DOWNLOAD, notif);
			}
		}
		for (int i = 0;i < progressBars.size();i++) {
			progressBars.get(i).setProgress(values[0]);
		}
		DecimalFormat df = new DecimalFormat("#0.0");
		// Sizes are shown in megabytes with one decimal; for example, 5,242,880 bytes divided by
		// 1048576 gives 5.0MB.
		String loadedSizeStr = df.format(((float)loadSize / 1048576)) + "MB";
		String totalSizeStr = df.format(((float)totalSize / 1048576)) + "MB";
		for (int i = 0;i < loadSizeTViews.size();i++) {
			loadSizeTViews.get(i).setText(loadedSizeStr + "/" + totalSizeStr);
		}

		// Computed from the byte counts rather than values[0], so it keeps one decimal; for
		// example, 5,242,880 of 10,485,760 bytes gives 50.0%.
		float loadPercentage = ((float)loadSize)*1.0f/(float)totalSize;
		String loadPercentageStr = df.format(loadPercentage*100) + "%";
		for (int i = 0;i < loadPercentageTViews.size();i++) {
			loadPercentageTViews.get(i).setText(loadPercentageStr);
		}
	}	
	
	public void stopDownload()
	{
		// Clears the volatile flag that the base loop checks after each chunk, so the download
		// ends and its partial file is deleted.
		isLoop = false;
	}
	public void addRemote(RemoteViews remotes)
	{
		this.remotes = remotes;
	}
	public void addNotifM(NotificationManager notifM)
	{
		this.notifM = notifM;
	}
	public void addNotif(Notification notif)
	{
		this.notif = notif;
	}
}
