/*
 * On click, reports the current app through a DataRequestTask of type 3 and then opens a
 * DownloadDialog for that app's download URL.
 */
package com.solsalio.View;

import android.content.Context;
import android.view.View;

import com.solsalio.data.AdDataStore;
import com.solsalio.data.DataRequestTask;
import com.solsalio.util.DownloadDialog;
import com.solsalio.model.AppInfo;

final class DownloadClickListener implements View.OnClickListener {

	final private Context context;
	final CurtainPanel panel;

	DownloadClickListener(CurtainPanel panel, Context ctx) {
		this.panel = panel;
		context = ctx;
	}

	public final void onClick(View v) {
		// The request uses the panel's context, while the dialog uses the context passed to the
		// constructor.
		new DataRequestTask(3, panel.context, AdDataStore
				.getCurrentApp(), panel.requestType, 2, 0).start();

		// Directly download APK
		AppInfo info = AdDataStore.getCurrentApp();

		new DownloadDialog(context,
				info.downloadUrl, "正在下载应用", "正在下载应用" + info.name, "", info, panel.requestType, 0);
	}
}
