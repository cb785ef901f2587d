/*
 * Handles a tap on the upgrade notification posted by UpgradeService. If the reported download is
 * complete, it opens the package installer on the downloaded APK and removes the notification;
 * otherwise it shows a toast.
 */
package com.meltalia.cartoon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.meltalia.download.FileStorage;

import java.io.File;

/**
 * @description:升级广播接收器
 */
public class UpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 读取下载信息
		long readsize = intent.getLongExtra("readsize", 0);
		// Both extras default to 0, so a missing value counts as unfinished. The start notice
		// sends 0/0 and is rejected, while the finish notice sends 1/1 and passes.
		long length = intent.getLongExtra("length", 0);
		// 查看是否下载完成
		if (readsize == 0 || length == 0 || readsize != length) {
			// 下载未完成
			Toast.makeText(context, R.string.notify_upgrade_nocomplete, Toast.LENGTH_SHORT).show();
			return;
		}
		// 安装
		String apkname = intent.getStringExtra("apkname");

		String upgradeFile;
		// Same location the service downloads to: the Meltalia folder under the storage root when
		// mounted, else the app files dir.
		if (FileStorage.isMounted()) {
			upgradeFile = FileStorage.rootPath + "/Meltalia/" + apkname;
		} else {
			upgradeFile = context.getFilesDir() + "/" + apkname;
			System.out.printf("!!!!!!!receiver" + upgradeFile);
		}
		Intent installintent = new Intent(Intent.ACTION_VIEW);
		// Required because the activity is started from a receiver's context rather than an
		// Activity.
		installintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installintent.setDataAndType(Uri.fromFile(new File(upgradeFile)), "application/vnd.android.package-archive");
		context.startActivity(installintent);
		// 取消升级通知
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id UpgradeService posts under, so this clears the upgrade notification.
		mNM.cancel(R.string.app_upgrade_notify_id);
	}
}
