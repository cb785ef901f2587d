/*
 * Callbacks a page source raises at load start, load end and page updates.
 */
package com.meltalia.pages;

public interface PageListener {

	void onLoadStart(PageSource pageSource);

	void onLoadEnd(PageSource pageSource);

	void onPageUpdated(PageSource pageSource);
}
