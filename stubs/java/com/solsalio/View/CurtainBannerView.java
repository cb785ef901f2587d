// Stand-in for the app-exchange ad SDK's banner ad: with no ad server there is nothing to show, so it
// is an empty FrameLayout and is not added to the container.
package com.solsalio.View;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CurtainBannerView extends FrameLayout {
	public CurtainBannerView(Context context, ViewGroup container) {
		super(context);
	}
}
