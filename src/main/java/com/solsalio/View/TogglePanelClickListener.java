package com.solsalio.View;

import android.view.View;

/**
 * This class handles the toggle button of panel. On clicking this button,
 * panel is toggled with either expanded or collapsed mode
 * 
 */
final class TogglePanelClickListener implements View.OnClickListener {

	final CurtainPanel panel;

	TogglePanelClickListener(CurtainPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onClick(View v) {
		// Clicks during a running animation are ignored, so a toggle never starts mid-transition.
		if (!panel.curtain.animating) {
			panel.curtain.setExpanded(!panel.curtain.isExpanded());
		}
	}

}
