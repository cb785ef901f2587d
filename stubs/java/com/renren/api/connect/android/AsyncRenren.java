// Stand-in for the Renren Connect SDK's request runner (Renren): answers on the caller's thread
// without network; keeps the last photo upload for tests.
package com.renren.api.connect.android;

import android.os.Bundle;
import android.util.Log;

import com.renren.api.connect.android.exception.RenrenError;

public class AsyncRenren {
	/** The name users.getInfo answers. */
	public static String userName = "Renren User";
	/** The last photo uploaded: bytes, file name, caption. */
	public static byte[] lastPhoto;
	public static String lastPhotoName;
	public static String lastCaption;

	private final Renren session;

	public AsyncRenren(Renren session) {
		this.session = session;
	}

	/** An API request (users.getInfo): answers [{"uid":1,"name":"..."}] through RequestListener.onComplete. */
	public void requestJSON(Bundle params, RequestListener listener) {
		if (!session.isSessionKeyValid()) {
			listener.onRenrenError(new RenrenError("not signed in"));
			return;
		}
		listener.onComplete("[{\"uid\":1,\"name\":\"" + userName + "\"}]");
	}

	/** Uploads a photo with a caption; answers through RequestListener.onComplete. */
	public void publishPhoto(byte[] photo, String fileName, String caption, String format, RequestListener listener) {
		if (!session.isSessionKeyValid()) {
			listener.onRenrenError(new RenrenError("not signed in"));
			return;
		}
		Log.i("Renren", "photo " + fileName + ": " + caption);
		lastPhoto = photo;
		lastPhotoName = fileName;
		lastCaption = caption;
		listener.onComplete("{\"pid\":1}");
	}
}
