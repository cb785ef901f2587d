// Stand-in for the app-exchange ad SDK's report to the ad server: there is no server, so it sends nothing.
package com.solsalio.data;

import android.content.Context;

public class DataRequestTask extends Thread {
	/** apps: one AppInfo or a list of them. */
	public DataRequestTask(int action, Context context, Object apps, int requestType, int source, int flag) {
	}
}
