// Stand-in for the Renren Connect SDK's default sign-in listener (Renren): does nothing.
package com.renren.api.connect.android.view;

import android.os.Bundle;

import com.renren.api.connect.android.exception.RenrenAuthError;

public class DefaultRenrenSessionListener implements RenrenSessionListener {
	public void onComplete(Bundle values) {
	}

	public void onRenrenAuthError(RenrenAuthError error) {
	}

	public void onCancelLogin() {
	}

	public void onCancelAuth(Bundle values) {
	}

	public void onSessionInUse() {
	}
}
