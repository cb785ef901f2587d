// Stand-in for the app-exchange ad SDK's ad slot: an empty FrameLayout.
package com.solsalio.View;

import android.content.Context;
import android.widget.FrameLayout;

public class AdSlotView extends FrameLayout {
	Context context;
	int adType;

	public AdSlotView(Context context) {
		super(context);
		this.context = context;
	}
}
