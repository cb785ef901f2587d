// Stand-in for the Renren Connect SDK's sign-in error (Renren).
package com.renren.api.connect.android.a;

public class a_2 extends RuntimeException {
}
