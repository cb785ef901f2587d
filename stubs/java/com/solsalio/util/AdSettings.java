// Stand-in for the app-exchange ad SDK's settings flags. The about screen sets them before its data
// request, F on and v off; nothing here reads them, so their use doesn't show what they mean and
// they keep the names the about screen gives them.
package com.solsalio.util;

public class AdSettings {
	public static boolean F;
	public static boolean v;
}
