// Stand-in for the Renren Connect SDK's request listener (Renren).
package com.renren.api.connect.android;

import com.renren.api.connect.android.exception.RenrenError;

public interface RequestListener {
	/** The request succeeded with this response. */
	void onComplete(String response);

	/** The service reported an error. */
	void onRenrenError(RenrenError error);

	/** The request failed. */
	void onFault(Throwable error);
}
