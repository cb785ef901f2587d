package com.solsalio.View;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.solsalio.data.AdDataStore;
import com.solsalio.util.AdConstants;
import com.solsalio.util.LocaleUtil;

/**
 * Adds an ad view of the requested type to a container.
 * 
 */
public final class AdViewFactory {
	Context context;

	CurtainBannerView bannerView = null;

	CurtainPanel panelView = null;

	AdSlotView slotView = null;

	CurtainBuilder curtainView = null;

	int adType;

	/**
	 * 广告显示的view
	 * 
	 * @param context
	 *            当前context
	 * @param container
	 *            显示广告的容器
	 * @param type
	 *            广告类型
	 */
	public void addView(Context context, ViewGroup container, int type) {
		// Any exception while building is logged and swallowed, so the caller never sees it.
		try {
			this.context = context;

			// Directly return while getting a non-Chinese Android system. 
			if (AdConstants.CHINESE_ONLY && !LocaleUtil.isChineseLocale(context)) {
				Log.e(AdConstants.LOG_TAG,
						"English os can not show ads");
				return;
			}

			// A single app is always shown with type 2
			if (AdDataStore.hasData()
					&& AdDataStore.apps.size() == 1) {
				// With exactly one app loaded, the requested type is replaced by 2, so a panel is
				// built even when 4 or 5 was asked for.
				type = 2;
			}
			
			this.adType = type;

			// Only 4 and 5 build a banner; every other value, including unknown ones, builds a
			// panel.
			switch (type) {
			// banner
			case 4:
			case 5:
				bannerView = new CurtainBannerView(context, container);
				break;
			default:
				panelView = new CurtainPanel(context, container);
				break;
			}
		} catch (Exception ex) {
			Log.e(AdConstants.LOG_TAG, "add view error" + ex.getMessage());
		}
	}

}
