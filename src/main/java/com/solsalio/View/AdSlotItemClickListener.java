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

  AdSlotItemClickListener(AdSlotView paramWAdSlot, AppInfo paramAdItem)
  {
    this.owner = paramWAdSlot;
    this.item = paramAdItem;
  }

  @Override
  public final void onClick(View paramView)
  {
    AppInfo localAdItem = AdDataStore.current();
    if (localAdItem.actionType == 1)
    {
      new DataRequestTask(3, this.owner.context, localAdItem, this.owner.adType, 1, 0).start();
      new DownloadDialog(this.owner.context, localAdItem.url, "下载应用", "正在下载" + localAdItem.name, "", localAdItem, this.owner.adType, 0);
      return;
    }
    if ((localAdItem.actionType == 2) || (localAdItem.actionType == 4))
    {
      try
      {
        new DataRequestTask(2, this.owner.context, localAdItem, this.owner.adType, 1, 0).start();
        Intent localIntent = new Intent(this.owner.context, Class.forName("com.solsalio.View.LandingWebViewActivity"));
        localIntent.putExtra("url", localAdItem.url);
        this.owner.context.startActivity(localIntent);
      }
      catch (ClassNotFoundException localException)
      {
        localException.printStackTrace();
      }
      return;
    }
    if (localAdItem.actionType == 3)
    {
      new DownloadDialog(this.owner.context, localAdItem.url, "下载应用", "正在下载" + localAdItem.name, "", localAdItem, this.owner.adType, 0);
      new DataRequestTask(2, this.owner.context, localAdItem, this.owner.adType, 1, 0).start();
      Uri localUri = Uri.parse(localAdItem.url);
      Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
      this.owner.context.startActivity(localIntent);
      return;
    }
    new DataRequestTask(2, this.owner.context, this.item, this.owner.adType, 1, 0).start();
    try
    {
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
