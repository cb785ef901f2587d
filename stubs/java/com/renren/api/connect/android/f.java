// Stand-in for the Renren Connect SDK's request listener (Renren).
package com.renren.api.connect.android;

public interface f {
	/** The request succeeded with this response. */
	void b(String response);

	/** The service reported an error. */
	void a(com.renren.api.connect.android.a.b_2 error);

	/** The request failed. */
	void a(Throwable error);
}
