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

  WeiboSendRequestListener(WeiboSendActivity paramWeiboSendActivity)
  {
    this.activity = paramWeiboSendActivity;
    this.creatorThread = Thread.currentThread();
  }

  public final void onRenrenError(RenrenError renrenError)
  {
    renrenError.printStackTrace();
    reportError("RenrenError", renrenError.toString());
  }

  public final void onFault(Throwable paramThrowable)
  {
    paramThrowable.printStackTrace();
    reportError("Fault", paramThrowable.toString());
  }

  public final void onComplete(String paramString)
  {
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    this.userName = paramString;
    Log.e("userName", "" + this.userName);
    Log.e("4444444", "44444444444444444444444");
	  this.activity.finish();
  }

  private void reportError(final String paramString1, final String paramString2)
  {
	  Thread localThread = Thread.currentThread();
	  Object localObject = this.creatorThread;
	  if (localThread == localObject) {
		  showErrorDialog(paramString1, paramString2);
	  } else {
		  this.activity.runOnUiThread(new Runnable() {
			  public final void run() {
				  WeiboSendRequestListener.this.showErrorDialog(paramString1, paramString2);
			  }
		  });
	  }
  }

	  private void showErrorDialog(String paramString1, String paramString2)
	  {
	    if (this.progressDialog != null)
	      this.progressDialog.dismiss();
	    Util.showAlert(this.activity, paramString1, paramString2);
	  }
}
