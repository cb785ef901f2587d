// Stand-in for the app-exchange ad SDK's icon loader: no network, the image view is left as it is.
package com.solsalio.util;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoadTask extends Thread {
	public ImageLoadTask(Context context, ImageView view, String url, boolean cache) {
	}
}
