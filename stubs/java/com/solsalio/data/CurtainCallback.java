// Stand-in for the app-exchange ad SDK's data callback.
package com.solsalio.data;

public interface CurtainCallback {
	/** resultType 0: the request failed. */
	void onDataLoaded(int resultType);
}
