// Stand-in for the Renren Connect SDK's sign-in listener (Renren).
package com.renren.api.connect.android.view;

import android.os.Bundle;

import com.renren.api.connect.android.exception.RenrenAuthError;

public interface RenrenAuthListener {
	/** Signed in. */
	void onComplete(Bundle values);

	/** Sign-in failed. */
	void onRenrenAuthError(RenrenAuthError error);

	/** Sign-in cancelled. */
	void onCancelLogin();

	/** Permission request cancelled. */
	void onCancelAuth(Bundle values);
}
