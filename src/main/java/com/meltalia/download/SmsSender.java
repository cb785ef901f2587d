package com.meltalia.download;

import android.content.Context;
import android.telephony.SmsManager;

public final class SmsSender {
	public SmsSender(Context context) {
	}

	/**
	 * Sends the text; longer than one message (70 characters of Chinese) it goes in parts.
	 */
	public void sendSms(String number, String text) {
		SmsManager manager = SmsManager.getDefault();
		if (text.length() > 70) {
			manager.sendMultipartTextMessage(number, null, manager.divideMessage(text), null, null);
		} else {
			manager.sendTextMessage(number, null, text, null, null);
		}
	}
}
