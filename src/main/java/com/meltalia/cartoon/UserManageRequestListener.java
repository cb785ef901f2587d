package com.meltalia.cartoon;

import android.app.ProgressDialog;
import android.util.Log;

import com.renren.api.connect.android.f;
import com.renren.api.connect.android.h;

public final class UserManageRequestListener
  implements f
{
  private UserManageActivity activity;
  private Thread creatorThread;
  private ProgressDialog progressDialog;
  // Written by the request's thread and polled by the screen that asked for the name.
  public volatile String userName;

  UserManageRequestListener(UserManageActivity context)
  {
    this.activity = context;
    this.creatorThread = Thread.currentThread();
  }

  final void showProgress(String text)
  {
    this.progressDialog = ProgressDialog.show(this.activity, text, "Loading...");
    this.progressDialog.show();
  }

  private void showErrorDialog(String title, String message)
  {
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    h.a(this.activity, title, message);
  }

  private void reportError(final String title, final String message)
  {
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

  public final void a(Throwable e)
  {
    e.printStackTrace();
    reportError("Fault", e.toString());
  }

  public final void a(com.renren.api.connect.android.exception.RenrenError e)
  {
    e.printStackTrace();
    reportError("RenrenError", e.toString());
  }

  public final void b(String paramString)
  {
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    this.userName = paramString;
    Log.e("userName", "" + this.userName);
  }
}
