// Stand-in for the Sina Weibo client library's user: the signed-in user.
package weibo;

public class User {
	private final String id;

	User(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
