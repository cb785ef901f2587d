/*
 * Stands in when no book or no known source type is given: it never turns a page, holds no page
 * data, reports zero pages and index zero, and ignores listeners and goToPage.
 */
package com.meltalia.pages;

public final class EmptyPageSource implements PageSource {

	@Override
	public boolean nextPage() {
		return false;
	}

	@Override
	public boolean previousPage() {
		return false;
	}

	@Override
	public void setListener(PageListener listener) {
	}

	@Override
	public void goToPage(int index) {
	}

	@Override
	public byte[] getCurrentPage() {
		return null;
	}

	@Override
	public int getPageIndex() {
		return 0;
	}

	@Override
	public void setReadyListener(ReadyListener readyListener) {
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public byte[] getPendingPage() {
		return null;
	}

}
