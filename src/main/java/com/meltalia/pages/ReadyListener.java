/*
 * Single callback fired after a delayed page turn has finished.
 */
package com.meltalia.pages;

public interface ReadyListener {

	void onReady();

}
