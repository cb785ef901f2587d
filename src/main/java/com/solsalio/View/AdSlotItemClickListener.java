/*
 * Handles a tap on an ad slot item by choosing an action from the actionType of the record that
 * AdDataStore.current() returns. Type 1 starts a DataRequestTask whose first argument is 3 and
 * opens a DownloadDialog for the record's url. Types 2 and 4 start a task with first argument 2
 * and open the landing web view on the url. Type 3 opens the dialog, starts the task and sends an
 * ACTION_VIEW intent for the url. Any other type starts the task for this listener's own item and
 * opens the curtain activity at AdDataStore.currentPosition.
 */
package com.solsalio.View;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solsalio.util.DownloadDialog;
import com.solsalio.data.AdDataStore;
import com.solsalio.data.DataRequestTask;
import com.solsalio.model.AppInfo;

final class AdSlotItemClickListener
  implements View.OnClickListener
{
  final AdSlotView owner;
  private final AppInfo item;

  AdSlotItemClickListener(AdSlotView slot, AppInfo item)
  {
    this.owner = slot;
    this.item = item;
  }

  @Override
  public final void onClick(View v)
  {
    AppInfo app = AdDataStore.current();
    if (app.actionType == 1)
    {
      new DataRequestTask(3, this.owner.context, app, this.owner.adType, 1, 0).start();
      new DownloadDialog(this.owner.context, app.url, "下载应用", "正在下载" + app.name, "", app, this.owner.adType, 0);
      return;
    }
    if ((app.actionType == 2) || (app.actionType == 4))
    {
      try
      {
        new DataRequestTask(2, this.owner.context, app, this.owner.adType, 1, 0).start();
        // The activity class is loaded by name. If the class cannot be found, the exception is
        // only printed and nothing opens, but the DataRequestTask has already been started.
        Intent localIntent = new Intent(this.owner.context, Class.forName("com.solsalio.View.LandingWebViewActivity"));
        localIntent.putExtra("url", app.url);
        this.owner.context.startActivity(localIntent);
      }
      catch (ClassNotFoundException localException)
      {
        localException.printStackTrace();
      }
      return;
    }
    if (app.actionType == 3)
    {
      new DownloadDialog(this.owner.context, app.url, "下载应用", "正在下载" + app.name, "", app, this.owner.adType, 0);
      new DataRequestTask(2, this.owner.context, app, this.owner.adType, 1, 0).start();
      Uri localUri = Uri.parse(app.url);
      Intent localIntent = new Intent(Intent.ACTION_VIEW, localUri);
      this.owner.context.startActivity(localIntent);
      return;
    }
    new DataRequestTask(2, this.owner.context, this.item, this.owner.adType, 1, 0).start();
    try
    {
      // The position extra comes from the store's static currentPosition, not from the item held
      // by this listener.
      Intent localIntent = new Intent(this.owner.context, Class.forName("com.solsalio.View.PearlCurtainActivity"));
      Bundle localBundle = new Bundle();
      localBundle.putInt("position", AdDataStore.currentPosition);
      localIntent.putExtras(localBundle);
      this.owner.context.startActivity(localIntent);
    }
    catch (ClassNotFoundException localException)
    {
      localException.printStackTrace();
    }
  }
}
