// Stand-in for the app-exchange ad SDK's settings flags.
package com.solsalio.b;

public class a_2 {
	public static boolean F;
	public static boolean v;
}
