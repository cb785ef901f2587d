// Stand-in for the app-exchange ad SDK's transition direction.
package com.solsalio.anim;

public enum AnimationDirection {
	OUT
}
