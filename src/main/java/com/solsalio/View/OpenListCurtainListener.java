/*
 * On click, starts ListCurtainActivity from the panel's context, finding the class by name at
 * runtime.
 */
package com.solsalio.View;

import android.content.Intent;
import android.view.View;

/**
 * Opens the ListCurtainActivity when clicked.
 * 
 */
final class OpenListCurtainListener implements View.OnClickListener {

	final CurtainPanel panel;

	OpenListCurtainListener(CurtainPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onClick(View v) {
		try {
			Intent intent = new Intent(panel.context,
					Class.forName("com.solsalio.View.ListCurtainActivity"));
			panel.context.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
