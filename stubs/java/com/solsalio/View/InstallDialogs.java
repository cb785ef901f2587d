// Stand-in for the app-exchange ad SDK's install dialog: names the app, offers only cancel.
package com.solsalio.View;

import android.app.AlertDialog;
import android.content.Context;

import com.solsalio.model.AppInfo;

public class InstallDialogs {
	public static AlertDialog create(Context context, AppInfo app, int requestType, int flag) {
		return new AlertDialog.Builder(context).setTitle(app.name)
				.setNegativeButton(android.R.string.cancel, null).create();
	}
}
