package com.solsalio.View;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.solsalio.util.AdConstants;
import com.solsalio.data.AdDataStore;
import com.solsalio.data.ListCallback;
import com.solsalio.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public final class ListPanel
{
  int columnCount;
  int pageIndex;
  View emptyView;
  int rowCount;
  int selectedIndex = 0;
  boolean dragEnabled = true;
  int swipeThreshold = 150;
  public ListCallback callback = null;
  View.OnTouchListener touchListener = new PanelTouchListener(this);
  ListView listView;
  int layoutMode;
  Context context;
  boolean checkable;
  int style;
  public List items;

  public ListPanel(ListView paramListView, Context paramContext, int paramInt1, boolean paramBoolean, List paramList, int paramInt2)
  {
    this.listView = paramListView;
    this.layoutMode = paramInt1;
    this.context = paramContext;
    this.checkable = paramBoolean;
    this.style = paramInt2;
    this.items = new ArrayList();
    for (int i = 0; i < paramList.size(); i++)
    {
      AppInfo localAdItem = (AppInfo)paramList.get(i);
      this.items.add(localAdItem);
    }
    removeHidden(this.items);

    paramListView.setAdapter(new ListAdapter(paramContext, this.items, paramInt1, paramBoolean));
    paramListView.setItemsCanFocus(true);
    paramListView.setOnTouchListener(this.touchListener);
  }

  public ListPanel(ListView paramListView, Context paramContext, int paramInt1, int paramInt2, int paramInt3)
  {
    this.listView = paramListView;
    this.layoutMode = paramInt1;
    this.context = paramContext;
    this.checkable = false;
    this.style = paramInt3;

    this.items = new ArrayList();

    int showcount = paramInt2;
    if (paramInt2 > AdDataStore.appList.size())
      showcount = AdDataStore.appList.size();

    for (int i = 0; i < showcount; i++)
    {
      AppInfo localAdItem = (AppInfo)AdDataStore.appList.get(i);

      this.items.add(localAdItem);
    }
    removeHidden(this.items);

    // Style 8 pads the list with blank entries up to seven rows
    if (paramInt3 == 8 && AdConstants.fillEmpty)
    {
      for (int i = this.items.size(); i < 7; i++)
      {
        AppInfo localAdItem = new AppInfo();
        this.items.add(localAdItem);
      }
    }

    paramListView.setAdapter(new ListAdapter(paramContext, this.items, paramInt1, false));
    paramListView.setItemsCanFocus(true);
    paramListView.setOnTouchListener(this.touchListener);
  }

  static void disableDrag(ListPanel paramListPanel)
  {
    paramListPanel.dragEnabled = false;
  }

  private static void removeHidden(List<AppInfo> paramList)
  {
    for (int i = -1 + paramList.size(); i >= 0; i--)
      if (((AppInfo)paramList.get(i)).hidden == 1)
        paramList.remove(i);
  }
}
