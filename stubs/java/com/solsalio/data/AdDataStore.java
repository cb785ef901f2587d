// Stand-in for the app-exchange ad SDK's app store: there is no ad server, so it holds no apps and
// init reports initFailed.
package com.solsalio.data;

import android.content.Context;

import com.solsalio.model.AppInfo;
import com.solsalio.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class AdDataStore {
	public interface InitCallback {
		void initFailed(Context context);
	}

	public static List<AppInfo> apps = new ArrayList<AppInfo>();
	public static List<AppInfo> appList = apps;
	public static int currentPosition;

	public static void init(Context context, InitCallback callback) {
		ResourceUtil.context = context.getApplicationContext();
		callback.initFailed(context);
	}

	public static boolean hasData() {
		return !apps.isEmpty();
	}

	/** The app at currentPosition, or null when none. */
	public static AppInfo current() {
		return currentPosition < apps.size() ? apps.get(currentPosition) : null;
	}

	public static AppInfo getCurrentApp() {
		return current();
	}
}
