package com.meltalia.download;

import android.util.Log;

import java.io.File;

import weibo.WeiboClient;
import weibo.WeiboException;

public final class RequestHelper {

	/**
	 * Posts the text as a status, with the image at imagePath when one is given. A failure is
	 * logged, not thrown.
	 */
	public static void dispatch(String imagePath, String text, WeiboClient client) {
		try {
			if (imagePath == null) {
				client.updateStatus(text);
			} else {
				client.uploadStatus(text, new File(imagePath));
			}
		} catch (WeiboException e) {
			Log.e("RequestHelper", "dispatch failed", e);
		}
	}
}
