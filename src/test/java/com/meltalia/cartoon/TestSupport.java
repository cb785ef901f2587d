package com.meltalia.cartoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ComicServer;

/** Sets the device up as a phone would be and waits for the app's background work. */
public final class TestSupport {
	private static boolean serverStarted;

	private TestSupport() {
	}

	/** Starts the replacement comic service on stubs/data once per test run (or reuses a running one). */
	public static synchronized void startServer() {
		if (serverStarted) {
			return;
		}
		serverStarted = true;
		try {
			if (!ComicServer.start(new File("stubs/data"))) {
				System.out.println("comic service ports taken: using the one already running");
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Online (Wi-Fi) or offline, with the storage card mounted either way. */
	public static void device(boolean online) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (online) {
			startServer();
		}
	}

	/**
	 * Online on a mobile network through a WAP gateway (the test declares @Config(shadows = ApnProxy.class)).
	 * The gateway forwards every request to the comic service, except requests whose url contains one of the
	 * given names: it answers those itself with the text that follows the name.
	 */
	public static void wap(String... answers) throws IOException {
		device(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", ex -> {
			String url = ex.getRequestURI().toString();
			byte[] body = null;
			for (int i = 0; i < answers.length; i += 2) {
				if (url.contains(answers[i])) {
					body = answers[i + 1].getBytes("UTF-8");
				}
			}
			if (body == null) {
				try (InputStream in = new URL(url).openStream()) {
					body = in.readAllBytes();
				}
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		gateway.start();
		ApnProxy.port = gateway.getAddress().getPort();
	}

	/** The old platform's android.net.Proxy, which named the mobile APN's proxy (SDK 35's names none). */
	@Implements(android.net.Proxy.class)
	public static class ApnProxy {
		static int port;

		@Implementation
		protected static String getHost(Context context) {
			return "127.0.0.1";
		}

		@Implementation
		protected static int getPort(Context context) {
			return port;
		}
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next activity that this activity starts. */
	public static Intent nextStarted(Activity activity, long timeoutMillis) {
		final Intent[] found = new Intent[1];
		waitFor("a started activity", timeoutMillis, () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return found[0];
	}

	/** Waits for the next service that this context starts. */
	public static Intent nextService(Context context, long timeoutMillis) {
		final Intent[] found = new Intent[1];
		waitFor("a started service", timeoutMillis, () -> (found[0] = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService()) != null);
		return found[0];
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
