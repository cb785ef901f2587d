package com.meltalia.cartoon;

import android.content.DialogInterface;

import com.meltalia.download.NetworkUtils;

//吐槽对话框
final class ConfirmCommentListener implements DialogInterface.OnClickListener {
	/**
	 * The listener's outer activity supplies the sender and the comment text.
	 */
	final CommentActivity.CommentClickListener listener;
	
	ConfirmCommentListener(final CommentActivity.CommentClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Send the comment only if the sender is ready and the network is available
		if(listener.outer.sender.canSend()){
			if(NetworkUtils.isOnline(listener.outer))
				listener.outer.sender.send(listener.outer.commentText);
		}
		// The dialog is cancelled whether or not a comment was sent.
		dialog.cancel();	
	}
}
