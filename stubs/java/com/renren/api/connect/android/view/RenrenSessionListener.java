// Stand-in for the Renren Connect SDK's default sign-in listener type (Renren).
package com.renren.api.connect.android.view;

public interface RenrenSessionListener extends RenrenAuthListener {
	/** The session is in use. */
	void onSessionInUse();
}
