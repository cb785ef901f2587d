// Stand-in for the app-exchange ad SDK's app download dialog: no download, only logged.
package com.solsalio.util;

import android.content.Context;
import android.util.Log;

import com.solsalio.model.AppInfo;

public class DownloadDialog {
	public DownloadDialog(Context context, String url, String title, String message, String extra,
			AppInfo app, int requestType, int flag) {
		Log.i(AdConstants.LOG_TAG, "download " + url);
	}
}
