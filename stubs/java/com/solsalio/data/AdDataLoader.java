// Stand-in for the app-exchange ad SDK's data request: there is no ad server, so it reports 0 (failed).
package com.solsalio.data;

import android.content.Context;

import com.solsalio.util.ResourceUtil;

public class AdDataLoader {
	public static void load(Context context, CurtainCallback callback) {
		ResourceUtil.context = context.getApplicationContext();
		callback.onDataLoaded(0);
	}
}
