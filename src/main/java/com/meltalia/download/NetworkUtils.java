package com.meltalia.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import weibo.WeiboClient;

public final class NetworkUtils {

	/** True when there is an active network and it is connected. */
	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True on a mobile network that goes through a proxy (a WAP access point). */
	public static boolean isWapNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && getProxyHost(context) != null;
	}

	/** The proxy host of the current network, or null. */
	public static String getProxyHost(Context context) {
		return Proxy.getHost(context);
	}

	public static int getProxyPort(Context context) {
		return Proxy.getPort(context);
	}

	/** On a WAP network the client goes through its proxy too. */
	public static void configureProxy(Context context, WeiboClient client) {
		if (isWapNetwork(context)) {
			client.setProxy(getProxyHost(context), getProxyPort(context));
		}
	}
}
