/*
 * Builds the rows of a ListView from app entries. Each constructor copies its source into a fresh
 * list, drops entries whose hidden flag is 1, then attaches a ListAdapter and the shared touch
 * listener to the view. The first constructor takes a caller's list and a checkable flag; the
 * second takes the first maxCount entries of AdDataStore.appList, is never checkable, and may pad
 * with blank entries.
 */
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
  /**
   * Created when the panel is initialized, so it exists before either constructor attaches it to
   * the view.
   */
  View.OnTouchListener touchListener = new PanelTouchListener(this);
  ListView listView;
  int layoutMode;
  Context context;
  boolean checkable;
  int style;
  public List items;

  public ListPanel(ListView listView, Context context, int layoutMode, boolean checkable, List apps, int style)
  {
    this.listView = listView;
    this.layoutMode = layoutMode;
    this.context = context;
    this.checkable = checkable;
    this.style = style;
    // A separate list, so removing hidden entries later never changes the caller's list.
    this.items = new ArrayList();
    for (int i = 0; i < apps.size(); i++)
    {
      AppInfo app = (AppInfo)apps.get(i);
      this.items.add(app);
    }
    removeHidden(this.items);

    listView.setAdapter(new ListAdapter(context, this.items, layoutMode, checkable));
    listView.setItemsCanFocus(true);
    listView.setOnTouchListener(this.touchListener);
  }

  public ListPanel(ListView listView, Context context, int layoutMode, int maxCount, int style)
  {
    this.listView = listView;
    this.layoutMode = layoutMode;
    this.context = context;
    this.checkable = false;
    this.style = style;

    this.items = new ArrayList();

    int showcount = maxCount;
    // Caps the count at the store size: maxCount 10 with 4 stored apps reads 4 entries, and hidden
    // ones are removed afterwards, so even fewer may show.
    if (maxCount > AdDataStore.appList.size())
      showcount = AdDataStore.appList.size();

    for (int i = 0; i < showcount; i++)
    {
      AppInfo app = (AppInfo)AdDataStore.appList.get(i);

      this.items.add(app);
    }
    removeHidden(this.items);

    // Style 8 pads the list with blank entries up to seven rows
    if (style == 8 && AdConstants.fillEmpty)
    {
      // Padding runs after hidden entries are removed, so 3 visible rows gain 4 blanks, and 7 or
      // more gain none.
      for (int i = this.items.size(); i < 7; i++)
      {
        this.items.add(new AppInfo());
      }
    }

    listView.setAdapter(new ListAdapter(context, this.items, layoutMode, false));
    listView.setItemsCanFocus(true);
    listView.setOnTouchListener(this.touchListener);
  }

  static void disableDrag(ListPanel panel)
  {
    panel.dragEnabled = false;
  }

  private static void removeHidden(List<AppInfo> apps)
  {
    // Walking backwards means a removal only shifts entries already checked.
    for (int i = apps.size() - 1; i >= 0; i--)
      if (apps.get(i).hidden == 1)
        apps.remove(i);
  }
}
