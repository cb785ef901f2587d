// Stand-in for the Renren Connect SDK's request listener (Renren).
package com.renren.api.connect.android;

public interface f {
	/** The request succeeded with this response. */
	void b(String response);

	/** The service reported an error. */
	void a(com.renren.api.connect.android.exception.RenrenError error);

	/** The request failed. */
	void a(Throwable error);
}
