// Stand-in for the Renren Connect SDK's request error (Renren).
package com.renren.api.connect.android.exception;

public class RenrenError extends RuntimeException {
	public RenrenError(String message) {
		super(message);
	}
}
