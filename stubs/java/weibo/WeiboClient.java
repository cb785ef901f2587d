// Stand-in for the Sina Weibo client library's Weibo class: no network. A login with any non-empty
// account gives a token derived from it; posts are logged and the last one kept for tests.
package weibo;

import android.util.Log;

import java.io.File;

import weibo.auth.AccessToken;

public class WeiboClient {
	public static final String CONSUMER_KEY = "stand-in-consumer-key";
	public static final String CONSUMER_SECRET = "stand-in-consumer-secret";

	/** The last status posted (text, and image or null). */
	public static String lastStatus;
	public static File lastImage;

	private String token;

	public AccessToken requestAccessToken(String user, String password, String mode) throws WeiboException {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			throw new WeiboException("user and password required");
		}
		token = Integer.toHexString(user.hashCode());
		return new AccessToken(token, Integer.toHexString((user + ":" + password).hashCode()));
	}

	/** The user the token belongs to; its id is derived from the token. */
	public User getCurrentUser() {
		return new User(String.valueOf(token.hashCode() & 0x7fffffff));
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
	}

	public void setProxy(String host, int port) {
		Log.i("WeiboClient", "proxy " + host + ":" + port);
	}

	public void updateStatus(String text) throws WeiboException {
		uploadStatus(text, null);
	}

	public void uploadStatus(String text, File image) throws WeiboException {
		Log.i("WeiboClient", "status: " + text + (image == null ? "" : " image: " + image));
		lastStatus = text;
		lastImage = image;
	}
}
