/*
 * Applies the same request-listener pattern, bound to a UserManageActivity. showProgress opens a
 * loading dialog, and onComplete closes it and keeps the response in userName. onFault or
 * onRenrenError close the dialog and show an alert on the UI thread. The dialog field is private,
 * so only these callbacks can dismiss it.
 */
package com.meltalia.cartoon;

import android.app.ProgressDialog;
import android.util.Log;

import com.renren.api.connect.android.RequestListener;
import com.renren.api.connect.android.Util;
import com.renren.api.connect.android.exception.RenrenError;

public final class UserManageRequestListener
  implements RequestListener
{
  private UserManageActivity activity;
  private Thread creatorThread;
  private ProgressDialog progressDialog;
  // Written by the request's thread and polled by the screen that asked for the name.
  public volatile String userName;

  UserManageRequestListener(UserManageActivity context)
  {
    this.activity = context;
    // The thread that builds the listener is remembered as the UI thread for reportError's check.
    this.creatorThread = Thread.currentThread();
  }

  final void showProgress(String text)
  {
    this.progressDialog = ProgressDialog.show(this.activity, text, "Loading...");
    this.progressDialog.show();
  }

  private void showErrorDialog(String title, String message)
  {
    // Null when showProgress was never called, in which case only the alert appears.
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    Util.showAlert(this.activity, title, message);
  }

  private void reportError(final String title, final String message)
  {
    // A callback on another thread must not touch views, so the alert is posted to the activity's
    // UI thread.
    if (Thread.currentThread() == this.creatorThread)
    {
      showErrorDialog(title, message);
    }
    else
    {
      this.activity.runOnUiThread(new Runnable()
      {
        public final void run()
        {
          UserManageRequestListener.this.showErrorDialog(title, message);
        }
      });
    }
  }

  public final void onFault(Throwable e)
  {
    e.printStackTrace();
    reportError("Fault", e.toString());
  }

  public final void onRenrenError(RenrenError e)
  {
    e.printStackTrace();
    reportError("RenrenError", e.toString());
  }

  public final void onComplete(String response)
  {
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    this.userName = response;
    Log.e("userName", "" + this.userName);
  }
}
