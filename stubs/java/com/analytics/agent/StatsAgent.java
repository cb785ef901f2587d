// Stand-in for the analytics agent: usage statistics are not collected, so both calls do nothing.
package com.analytics.agent;

import android.content.Context;

public class StatsAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
