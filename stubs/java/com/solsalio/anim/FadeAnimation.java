// Stand-in for the app-exchange ad SDK's fade transition.
package com.solsalio.anim;

import android.view.animation.Animation;

public class FadeAnimation extends Animation {
	public FadeAnimation(AnimationDirection direction) {
	}
}
