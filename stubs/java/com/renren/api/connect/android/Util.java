// Stand-in for the Renren Connect SDK's util (Renren): shows an alert.
package com.renren.api.connect.android;

import android.app.AlertDialog;
import android.content.Context;

public class Util {
	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
