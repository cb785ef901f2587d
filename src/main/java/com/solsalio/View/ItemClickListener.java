package com.solsalio.View;

import android.view.View;

/**
 * ItemTouchListener consumes every touch, so touch clicks never reach this onClick.
 */
final class ItemClickListener implements View.OnClickListener {
	final CurtainBuilder owner;

	ItemClickListener(CurtainBuilder owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Item clicks are handled by ItemTouchListener.
	}
}
