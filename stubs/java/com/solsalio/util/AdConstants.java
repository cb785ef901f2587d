// Stand-in for the app-exchange ad SDK's constants and switches.
package com.solsalio.util;

public class AdConstants {
	public static final String LOG_TAG = "exchange";
	public static final boolean CHINESE_ONLY = true;
	public static final boolean SHOW_DIM_BACKGROUND = true;
	/** Switcher button height in dip. */
	public static final int SWITCHER_HEIGHT = 30;
	public static boolean fillEmpty;
	public static boolean linkOpened;
}
