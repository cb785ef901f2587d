/*
 * Downloads a new APK from the URL in the start intent, shows a status-bar notification through
 * begin, progress and finish stages, then launches the installer. onStart derives the file name,
 * deletes any earlier copy, configures downloadTask with progressListener and a sink on external
 * storage or in the app files dir, and executes it. The listener's callbacks go through
 * showNotification, whose PendingIntent carries readsize, length and apkName to UpgradeReceiver.
 * The upgrading flag stops later starts from beginning another download while this instance lives;
 * onSuccess and onFailure stop the service.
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
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.meltalia.download.DownloadCallback;
import com.meltalia.download.SimpleDownloadTask;
import com.meltalia.download.FileDataSink;
import com.meltalia.download.FileSink;
import com.meltalia.download.FileStorage;
import com.meltalia.download.NetworkUtils;

import java.io.File;

/**
 * @description:升级服务
 */
public class UpgradeService extends Service {
	/* 升级下载服务 */
	private SimpleDownloadTask downloadTask;
	/* 升级apk文件名 */
	private String apkName;
	/* 下载重试次数 */
	private int retryCount = 0;
	/**
	 * retryCount counts onStart calls whose first execute threw. Each such call gets one extra
	 * attempt after 500 ms until three calls have used theirs.
	 */
	private static int maxRetries = 3;
	/* 新版本通知Id */
	private int notificationId = R.string.app_upgrade_notify_id;
	/* 通知管理器 */
	private NotificationManager notificationManager;

	private boolean upgrading = false;

	@Override
	public void onCreate() {
		// 获取通知管理器
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 创建升级下载任务
		downloadTask = new SimpleDownloadTask();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Starts during a running download, a null intent and an intent without upgradeurl are all
		// ignored.
		if (upgrading || intent == null || intent.getStringExtra("upgradeurl") == null)
			return;
		// 判断网络情况
		if (!NetworkUtils.isOnline(this)) {
			Toast.makeText(this, getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			return;
		}
		// 下载apk文件
		String url = intent.getStringExtra("upgradeurl");
		// Takes the text after the last '/', so a/b/app.apk gives app.apk; with no slash the index
		// is -1 and the whole URL is used.
		apkName = url.substring(url.lastIndexOf("/") + 1);
		// 判断sd卡是否正常装载
		if (FileStorage.isMounted()) {
			// 删除已经下载的升级文件
			File upgradeFile = new File(FileStorage.rootPath + "/Meltalia/" + apkName);
			if (upgradeFile.exists()) {
				// A leftover file from an earlier download is removed so the existence check in
				// onSuccess refers to this download.
				upgradeFile.delete();
			}
			// The millisecond time parameter makes each request URL different.
			downloadTask.configure(this, progressListener, new FileSink("Meltalia", apkName), url + "?time=" + System.currentTimeMillis());
		} else {
			File upgradeFile = new File(getFilesDir() + "/" + apkName);
			if (upgradeFile.exists()) {
				upgradeFile.delete();
			}
			downloadTask.configure(this, progressListener, new FileDataSink(this, apkName), url + "?time=" + System.currentTimeMillis());
		}
		// 启动下载
		try {
			downloadTask.execute();
			// upgrading is set only when execute returns without throwing.
			upgrading = true;
		} catch (Exception e) {
			if (retryCount < maxRetries) {
				try {
					Thread.sleep(500);
					downloadTask.execute();
					upgrading = true;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				retryCount++;
			}
			e.printStackTrace();
		}
	}

	private final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Defers to Binder, so binding adds no calls of its own.
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/* 下载监听器 */
	private final DownloadCallback progressListener = new DownloadCallback() {

		@Override
		public void onStart() {
			// Passing 0/0 makes a tap at this stage report an unfinished download to
			// UpgradeReceiver.
			showNotification(R.drawable.upgrade_begin, 0, 0);
		}

		@Override
		public void onFailure(Object result) {
			notificationManager.cancel(notificationId);
			stopSelf();
		}

		@Override
		public void onSuccess(Object result) {
			// Passing 1/1 marks the notice complete, so a later tap lets UpgradeReceiver install.
			showNotification(R.drawable.upgrade_finish, 1, 1);
			String apkPath;
			if (FileStorage.isMounted()) {
				apkPath = Environment.getExternalStorageDirectory().getPath() + "/Meltalia/" + apkName;
			} else {
				apkPath = getFilesDir() + "/" + apkName;
				System.out.printf("!!!!!!!service" + apkPath);
			}
			File apkFile = new File(apkPath);
			// If the file isn't there, the notification is removed and a failure toast is shown
			// instead of the installer.
			if (!apkFile.exists()) { // 下载失败
				notificationManager.cancel(notificationId);
				Toast.makeText(UpgradeService.this, R.string.install_fail_content, Toast.LENGTH_LONG).show();
			} else {
				// 安装
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(intent);
			}
			// The service stops after success whether or not the file was found.
			stopSelf();
		}

		@Override
		public void onProgress(Object result, long readsize, long length) {
			// 更新进度条
			showNotification(R.drawable.upgrade_loading, readsize, length);
		}
	};

	/* 显示通知 */
	private void showNotification(int icon, long readsize, long length) {
		Intent intent = new Intent(this, UpgradeReceiver.class);
		// 附加信息
		intent.putExtra("readsize", readsize);
		intent.putExtra("length", length);
		intent.putExtra("apkname", apkName);
		// 点击通知时把下载信息传给UpgradeReceiver
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String percent; // 百分比
		// Each stage posts under the same notificationId and replaces the previous notice; icons
		// other than these three post nothing.
		if (icon == R.drawable.upgrade_begin) { // 升级通知准备阶段
			Notification notification = new Notification(icon, getText(R.string.notify_upgrade_begin), System.currentTimeMillis());
			notification.setLatestEventInfo(this, getText(R.string.notify_upgrade_title), getText(R.string.notify_upgrade_content1), contentIntent);
			notificationManager.notify(notificationId, notification);
		} else if (icon == R.drawable.upgrade_finish) { // 下载完成阶段
			Notification notification = new Notification(icon, getText(R.string.notify_upgrade_finish), System.currentTimeMillis());
			notification.setLatestEventInfo(this, getText(R.string.notify_upgrade_title), getText(R.string.notify_upgrade_content2), contentIntent);
			notificationManager.notify(notificationId, notification);
		} else if (icon == R.drawable.upgrade_loading) {
			Notification notification = new Notification();
			notification.contentIntent = contentIntent;
			notification.icon = R.drawable.upgrade_loading;
			// Multiplying before dividing keeps the integer result meaningful: 512 of 2048 gives
			// 51200 / 2048 = 25, shown as 25%, whereas 512 / 2048 first would give 0.
			percent = String.valueOf(100 * readsize / length) + "%";
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_upgrade);
			contentView.setImageViewResource(R.id.upgrade_icon, R.drawable.upgrade_loading_inside);
			contentView.setTextViewText(R.id.upgrade_title, getText(R.string.notify_upgrade_title));
			contentView.setTextViewText(R.id.upgrade_progressdesc, percent);
			// Both values are cast to int, with length as the bar's maximum and readsize as its
			// progress.
			contentView.setProgressBar(R.id.upgrade_progress, (int) length, (int) readsize, false);
			notification.contentView = contentView;
			notificationManager.notify(notificationId, notification);
		}
	}
}
