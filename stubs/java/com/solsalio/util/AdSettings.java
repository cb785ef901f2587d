// Stand-in for the app-exchange ad SDK's settings flags. The about screen sets them before its data
// request, one on and one off; nothing here reads them.
package com.solsalio.util;

public class AdSettings {
	public static boolean enabledFlag;
	public static boolean disabledFlag;
}
