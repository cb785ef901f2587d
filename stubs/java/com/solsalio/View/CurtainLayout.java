// Stand-in for the app-exchange ad SDK's curtain: a plain RelativeLayout that shows or hides its content.
package com.solsalio.View;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class CurtainLayout extends RelativeLayout {
	public interface DragCallback {
		void onDrag(int x, int y);
	}

	public View switcherButton;
	public View contentView;
	public View backgroundLayout;
	boolean animating;
	boolean fixed;
	int state;
	int orientation;
	int side;
	float scaleX = 1;
	float scaleY = 1;
	DragCallback dragCallback;
	GestureDetector gestureDetector;
	Runnable settleTask = new Runnable() {
		public void run() {
			settle();
		}
	};
	private CurtainEventHandler handler;
	private Animation transition;
	private boolean expanded;

	public CurtainLayout(Context context, int position) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
	}

	public void setEventHandler(CurtainEventHandler handler) {
		this.handler = handler;
	}

	public void setTransition(Animation transition) {
		this.transition = transition;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		contentView.setVisibility(expanded ? VISIBLE : GONE);
		if (expanded) {
			handler.onShown(this);
		} else {
			handler.onHidden(this);
		}
	}

	public void prepare() {
	}

	public void reset() {
	}

	void settle() {
	}
}
