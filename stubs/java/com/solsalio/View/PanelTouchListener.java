// Stand-in for the app-exchange ad SDK's list touch listener: lets every touch through.
package com.solsalio.View;

import android.view.MotionEvent;
import android.view.View;

public class PanelTouchListener implements View.OnTouchListener {
	public PanelTouchListener(ListPanel panel) {
	}

	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
