/*
 * Creates, without showing it, a cancelable progress dialog with a spinning indeterminate
 * indicator and the given message.
 */
package com.meltalia.download;

import android.app.ProgressDialog;
import android.content.Context;

public final class ProgressDialogs
{
  public static ProgressDialog createProgressDialog(String message, Context context)
  {
    ProgressDialog localProgressDialog = new ProgressDialog(context);
    localProgressDialog.setMessage(message);
    localProgressDialog.setIndeterminate(true);
    localProgressDialog.setCancelable(true);
    return localProgressDialog;
  }
}
