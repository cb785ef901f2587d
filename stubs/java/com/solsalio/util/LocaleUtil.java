// Stand-in for the app-exchange ad SDK's locale and size helpers.
package com.solsalio.util;

import android.content.Context;

import java.util.Locale;

public class LocaleUtil {
	public static boolean isChineseLocale(Context context) {
		return Locale.CHINESE.getLanguage().equals(
				context.getResources().getConfiguration().locale.getLanguage());
	}

	public static int dipToPx(int dip, Context context) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
