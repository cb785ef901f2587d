// Stand-in for the Renren Connect SDK's request error (Renren).
package com.renren.api.connect.android.a;

public class b_2 extends RuntimeException {
	public b_2(String message) {
		super(message);
	}
}
