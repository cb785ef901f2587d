/*
 * Downloads an APK whose address comes in the start intent, shows its progress in a status-bar
 * notification, then opens the package installer and stops the service. onStart checks the intent
 * and the network, chooses external storage or app-private storage, deletes any earlier copy and
 * starts the SimpleDownloadTask. The task reports back through downloadListener, whose callbacks
 * call showNotification and finally stopSelf. apkName and recommendTitle are set in onStart and
 * read later by the notification and install code, so onStart must run before any callback.
 */
package com.meltalia.cartoon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.meltalia.download.DownloadCallback;
import com.meltalia.download.FileDataSink;
import com.meltalia.download.FileSink;
import com.meltalia.download.FileStorage;
import com.meltalia.download.NetworkUtils;
import com.meltalia.download.SimpleDownloadTask;
import com.meltalia.notify.NotificationHelper;

import java.io.File;

/**
 * 下载service
 */
public class DownloadAppService extends Service{
	private NotificationManager notificationManager;
	/**
	 * One id for the begin, progress and cancel calls, so each update replaces the same
	 * notification; DownloadService cancels this same id when a collection finishes.
	 */
	private int notifyId=R.string.app_upgrade_notify_id;
	private SimpleDownloadTask downloader;
	/**
	 * At most this many retry attempts are counted over the life of the service; each failing
	 * onStart adds one retry.
	 */
	private static int retryLimit = 3;
	private int retryCount = 0;
	private String apkName;
	private int recommendTitle;
	/**
	 * Set once execute returns without throwing and never cleared here, so later starts of this
	 * instance are ignored while it lives.
	 */
	private boolean started = false;
	@Override
	public void onCreate() {
		notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		downloader = new SimpleDownloadTask();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The URL extra is required; a missing intent or URL is silently ignored.
		if(started || intent == null || intent.getStringExtra("recommendappurl") == null){ 
		return;
		}
		if (!NetworkUtils.isOnline(this)) {
			Toast.makeText(this, this.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			return;
		}
		String url = intent.getStringExtra("recommendappurl");
		recommendTitle = intent.getIntExtra("RECOMMEND_TITLE", 0);
		// The file name is the text after the last slash, for example "dir/app.apk" gives
		// "app.apk"; with no slash, lastIndexOf returns -1 and the whole URL is used.
		apkName = url.substring(url.lastIndexOf("/")+1);
		// The earlier file is removed first so the new download does not mix with old bytes; the
		// appended time makes each request URL different.
		if(FileStorage.isMounted()){
			File f = new File(FileStorage.rootPath+"/cartoon/"+apkName);
			if (f.exists()) {
				f.delete();
			}
			downloader.configure(this, downloadListener,new FileSink("cartoon", apkName),url+"?time="+System.currentTimeMillis());
		}else{
			File f = new File(this.getFilesDir()+"/"+apkName);
			if (f.exists()) {
				f.delete();
			}
			downloader.configure(this, downloadListener,new FileDataSink(this, apkName),url+"?time="+System.currentTimeMillis());
		}
		try {
			downloader.execute();
			started = true;
		} catch (Exception e) {
			// A failed execute is tried once more after 500 ms, but only while fewer than three
			// retries have been used.
			if (retryCount < retryLimit)
			{
				try
				{
					Thread.sleep(500);
					downloader.execute();
					started = true;
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				++retryCount;
			}
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 根据图标类型显示、更新或取消升级通知
	 */
	private void showNotification(int icon, long readSize, long length) {
		Intent intent = new Intent(this, UpgradeReceiver.class);
		intent.putExtra("readsize", readSize);
		intent.putExtra("length", length);
		intent.putExtra("apkname", apkName);
		// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so a tap always
		// carries the latest sizes.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The icon chooses the action: begin posts a plain notification, finish cancels it, and
		// loading redraws the custom progress view.
		if (icon == R.drawable.upgrade_begin) {
			Notification notification = new Notification(icon, getText(recommendTitle), System.currentTimeMillis());
			notification.setLatestEventInfo(this, getText(recommendTitle),
					getText(recommendTitle) + getString(R.string.recommend_start_to_download), pendingIntent);
			notificationManager.notify(notifyId, notification);
		} else if (icon == R.drawable.upgrade_finish) {
			notificationManager.cancel(notifyId);
		} else if (icon == R.drawable.upgrade_loading) {
			Notification notification = new Notification();
			notification.contentIntent = pendingIntent;
			notification.icon = R.drawable.upgrade_loading;
			// For example, 512 of 2048 bytes gives 100*512/2048 = "25%"; multiplying before
			// dividing keeps the whole-number percent.
			String percent = String.valueOf(100L * readSize / length) + "%";
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar_upgrade);
			views.setImageViewResource(R.id.upgrade_icon, R.drawable.upgrade_loading_inside);
			views.setTextViewText(R.id.upgrade_title, getText(recommendTitle));
			views.setTextViewText(R.id.upgrade_progressdesc, percent);
			// The progress bar takes int values, so the long sizes are cast here.
			views.setProgressBar(R.id.upgrade_progress, (int) length, (int) readSize, false);
			notification.contentView = views;
			notificationManager.notify(notifyId, notification);
		}
	}

	private final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	
	private final DownloadCallback downloadListener = new DownloadCallback(){

		@Override
		public void onFailure(Object arg0) {
			//失败时，要把下载notification去掉，然后再给通知
			notificationManager.cancel(notifyId);
 			// The progress notification is removed in every case; the helper notice is shown only
 			// when the failure carries an object.
 			if(arg0!=null){
				NotificationHelper helper = new NotificationHelper(DownloadAppService.this);
				helper.setState(0);
				helper.show();
				DownloadAppService.this.stopSelf();
				return;
 			}
			DownloadAppService.this.stopSelf();
		}

		@Override
		public void onProgress(Object arg0, long arg1, long arg2) {
			showNotification(R.drawable.upgrade_loading, arg1, arg2);
		}

		@Override
		public void onStart() {
			Log.e("begin", "begin");
			showNotification(R.drawable.upgrade_begin, 0L, 0L);
		}

		@Override
		public void onSuccess(Object arg0) {
			// Passing upgrade_finish just cancels the progress notification.
			showNotification(R.drawable.upgrade_finish, 1L, 1L);
			File f;
			if(FileStorage.isMounted()){
			f = new File(Environment.getExternalStorageDirectory().getPath() + "/cartoon/" + apkName);
			}else{
				String facePath ; 
				facePath = DownloadAppService.this.getFilesDir()+"/"+apkName;
				System.out.print("!!!!!!!service"+facePath);
			f = new File(facePath);
			}
			if (!f.exists()) {
				try {
					Toast.makeText(DownloadAppService.this, R.string.install_fail_content, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Intent install = new Intent(Intent.ACTION_VIEW);
				// A Service is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		        DownloadAppService.this.startActivity(install);
			}
	        NotificationHelper helper = new NotificationHelper(DownloadAppService.this);
			helper.setState(0);
			helper.show();
	        DownloadAppService.this.stopSelf();
		}
	};
}
