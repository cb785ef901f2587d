/*
 * Highlights a list item's background while it is pressed, and on release opens the install dialog
 * for the item's app using the owner's context and requestType.
 */
package com.solsalio.View;

import android.view.MotionEvent;
import android.view.View;

import com.solsalio.util.ResourceUtil;
import com.solsalio.model.AppInfo;

final class ItemTouchListener implements View.OnTouchListener {
	final CurtainBuilder owner;
	private final AppInfo appInfo;

	ItemTouchListener(CurtainBuilder owner, AppInfo appInfo) {
		this.owner = owner;
		this.appInfo = appInfo;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// 选择点击或者不点击
		View img = view.findViewById(ResourceUtil
		        .getIdByName("exchange_scroll_view_item_id"));
		// If the item has no highlight view, the event is consumed and nothing happens.
		if (img == null) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			img.setBackgroundResource(ResourceUtil
			        .getDrawableId("exchange_landscape_background_clicked"));
			break;

		// There is no check that the finger is still over the item, so any release opens the
		// dialog.
		case MotionEvent.ACTION_UP:
			InstallDialogs.create(owner.context, this.appInfo,
			        owner.requestType, 0).show();
			img.setBackgroundResource(ResourceUtil
			        .getDrawableId("exchange_landscape_background"));
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			img.setBackgroundResource(ResourceUtil
			        .getDrawableId("exchange_landscape_background"));
			break;

		default:
			break;
		}
		// Returning true consumes every event, so the item's click listener never fires.
		return true;

	}
}
