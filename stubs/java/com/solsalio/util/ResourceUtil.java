// Stand-in for the app-exchange ad SDK's resource lookup by name in the app's package.
package com.solsalio.util;

import android.content.Context;

public class ResourceUtil {
	/** Set by the SDK entry points (AdDataStore.init, AdDataLoader.load). */
	public static Context context;

	private static int get(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getDrawableId(String name) {
		return get(name, "drawable");
	}

	public static int getIdByName(String name) {
		return get(name, "id");
	}

	public static int getLayoutId(String name) {
		return get(name, "layout");
	}
}
