// Stand-in for the app-exchange ad SDK's slide transition.
package com.solsalio.anim;

import android.view.animation.Animation;

public class SlideAnimation extends Animation {
	public SlideAnimation(AnimationDirection direction) {
	}
}
