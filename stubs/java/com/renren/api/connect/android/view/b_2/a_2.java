// Stand-in for the Renren Connect SDK's default sign-in listener (Renren): does nothing.
package com.renren.api.connect.android.view.b_2;

import android.os.Bundle;

public class a_2 implements com.renren.api.connect.android.view.a_2 {
	public void a(Bundle values) {
	}

	public void a(com.renren.api.connect.android.exception.RenrenAuthError error) {
	}

	public void a() {
	}

	public void b(Bundle values) {
	}

	public void b() {
	}
}
