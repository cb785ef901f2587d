// Stand-in for the Sina Weibo client library's error: a failed call.
package weibo;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
