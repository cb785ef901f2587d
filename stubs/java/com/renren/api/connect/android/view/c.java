// Stand-in for the Renren Connect SDK's sign-in listener (Renren).
package com.renren.api.connect.android.view;

import android.os.Bundle;

public interface c {
	/** Signed in. */
	void a(Bundle values);

	/** Sign-in failed. */
	void a(com.renren.api.connect.android.exception.RenrenAuthError error);

	/** Sign-in cancelled. */
	void a();

	/** Permission request cancelled. */
	void b(Bundle values);
}
