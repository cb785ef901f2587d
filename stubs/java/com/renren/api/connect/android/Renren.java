// Stand-in for the Renren Connect SDK's session (Renren): no network. Sign-in succeeds at once;
// the signed-in state is kept in SharedPreferences until sign-out.
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Renren {
	private final SharedPreferences prefs;

	public Renren(String apiKey, Context context) {
		prefs = context.getSharedPreferences("renren_session", Context.MODE_PRIVATE);
	}

	/** Whether a user is signed in. */
	public boolean isSessionKeyValid() {
		return prefs.getBoolean("signed_in", false);
	}

	/** Signs out. */
	public void logout(Context context) {
		prefs.edit().putBoolean("signed_in", false).commit();
	}

	/** Signs in and reports completion to the listener. */
	public void authorize(Activity activity, com.renren.api.connect.android.view.RenrenAuthListener listener) {
		authorize(activity, null, listener);
	}

	/** Signs in with the given permissions and reports completion to the listener. */
	public void authorize(Activity activity, String[] permissions, com.renren.api.connect.android.view.RenrenAuthListener listener) {
		prefs.edit().putBoolean("signed_in", true).commit();
		listener.onComplete(new Bundle());
	}

	/** Result of the sign-in screen; the stand-in opens none. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Result of another of its screens; the stand-in opens none. */
	public void handleActivityResult(int requestCode, Intent data) {
	}
}
