/*
 * Handles taps on the finished-download notification: opens BrowserActivity for the collection id
 * sent by DownloadService and removes that notification, whose id is the collection id.
 */
package com.meltalia.cartoon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 提供一个接收广播，用来处理点击通知，进行相应页面的跳转（控制逻辑地址）
 */
public class DownloadReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent it = new Intent(context, BrowserActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("id", intent.getIntExtra("id", 0));
		it.putExtra("origin", 1);
		it.putExtra("labelorigin", 1);
		context.startActivity(it);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The id defaults to 0 when the extra is missing.
		notificationManager.cancel(intent.getIntExtra("id", 0));
	}
}
