/*
 * Posts a status-bar notification chosen by a state value that callers set with setState before
 * calling show. Only state 0 does anything: it posts a "download ended" notification with the app
 * name as its title. The id passed to notify is a string resource id, so each show replaces the
 * earlier notification that has the same id.
 */
package com.meltalia.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meltalia.cartoon.R;

/**
 * A status-bar notification for a state. State 0: a recommended app's download has ended.
 */
public class NotificationHelper {
	private Context context;
	/**
	 * Starts at 0, so calling show without setState posts the download-ended notification.
	 */
	private int state;

	public NotificationHelper(Context context) {
		this.context = context;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void show() {
		if (state == 0) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
			Notification notification = new Notification(R.drawable.upgrade_finish_inside,
					context.getText(R.string.notify_download_ended), System.currentTimeMillis());
			notification.setLatestEventInfo(context, context.getText(R.string.app_name),
					context.getText(R.string.notify_download_ended), pendingIntent);
			notificationManager.notify(R.string.app_upgrade_notify_id, notification);
		}
	}
}
