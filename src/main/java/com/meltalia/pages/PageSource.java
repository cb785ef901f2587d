/*
 * Contract for a paged source of byte arrays: jump to a page, step back or forward, and read the
 * current page, pending page, index and count.
 */
package com.meltalia.pages;

public interface PageSource {

	void goToPage(int pageNo);

	void setListener(PageListener pageListener);

	boolean previousPage();

	boolean nextPage();

	byte[] getCurrentPage();

	int getPageCount();

	int getPageIndex();

	void setReadyListener(ReadyListener readyListener);

	byte[] getPendingPage();
}
