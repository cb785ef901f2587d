// Stand-in for the app-exchange ad SDK's data request: there is no ad server, so it reports 0 (failed).
package com.solsalio.a;

import android.content.Context;

import com.solsalio.data.CurtainCallback;
import com.solsalio.util.ResourceUtil;

public class b_2 {
	public static void a(Context context, CurtainCallback callback) {
		ResourceUtil.context = context.getApplicationContext();
		callback.onDataLoaded(0);
	}
}
