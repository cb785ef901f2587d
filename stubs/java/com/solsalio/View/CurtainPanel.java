// Stand-in for the app-exchange ad SDK's panel ad: with no ad server there is nothing to show, so it
// is an empty FrameLayout and is not added to the container.
package com.solsalio.View;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CurtainPanel extends FrameLayout {
	Context context;
	int requestType;
	CurtainLayout curtain;

	public CurtainPanel(Context context, ViewGroup container) {
		super(context);
		this.context = context;
	}
}
