// Stand-in for the Renren Connect SDK's sign-in error (Renren).
package com.renren.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {
}
