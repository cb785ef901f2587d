/*
 * Handles the result of a send request made from WeiboSendActivity. On success it closes any
 * loading dialog, stores the response and finishes the activity. On an error or fault it leaves
 * the activity open and shows an alert, posting it to the UI thread when needed. progressDialog is
 * public and there is no showProgress here, so the activity assigns the dialog itself.
 */
package com.meltalia.cartoon;

import android.app.ProgressDialog;
import android.util.Log;

import com.renren.api.connect.android.RequestListener;
import com.renren.api.connect.android.Util;
import com.renren.api.connect.android.exception.RenrenError;

public final class WeiboSendRequestListener
  implements RequestListener
{
  private WeiboSendActivity activity;
  private Thread creatorThread;
  public ProgressDialog progressDialog;
  public String userName;

  WeiboSendRequestListener(WeiboSendActivity activity)
  {
    this.activity = activity;
    this.creatorThread = Thread.currentThread();
  }

  public final void onRenrenError(RenrenError renrenError)
  {
    renrenError.printStackTrace();
    reportError("RenrenError", renrenError.toString());
  }

  public final void onFault(Throwable e)
  {
    e.printStackTrace();
    reportError("Fault", e.toString());
  }

  public final void onComplete(String response)
  {
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    this.userName = response;
    Log.e("userName", "" + this.userName);
    Log.e("4444444", "44444444444444444444444");
	  // The sending screen closes only on success; the error paths keep it open beneath the alert.
	  this.activity.finish();
  }

  private void reportError(final String title, final String message)
  {
	  // Views belong to the thread that created them, so calls from other threads are posted
	  // through runOnUiThread.
	  if (Thread.currentThread() == this.creatorThread) {
		  showErrorDialog(title, message);
	  } else {
		  this.activity.runOnUiThread(new Runnable() {
			  public final void run() {
				  WeiboSendRequestListener.this.showErrorDialog(title, message);
			  }
		  });
	  }
  }

	  private void showErrorDialog(String title, String message)
	  {
	    if (this.progressDialog != null)
	      this.progressDialog.dismiss();
	    Util.showAlert(this.activity, title, message);
	  }
}
