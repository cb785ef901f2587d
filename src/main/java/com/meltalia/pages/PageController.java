/*
 * Chooses the page source for a book and passes every call on to it. Source type 1 reads a local
 * file and 2 downloads pages over the network. Any other type, or a zero book id or source type,
 * gets a source with no pages. hasPendingLoad always returns false whichever source was chosen.
 */
package com.meltalia.pages;

import android.content.Context;

public final class PageController {

	private PageSource pageSource = null;

	private Context context;

	public PageController(Context ctx, int bookId, int sourceType, int pageCount) {
		if (bookId != 0 && sourceType != 0) {
			if (sourceType == 1) {
				pageSource = new FilePageSource(ctx, bookId);
			} else if (sourceType == 2) {
				pageSource = new NetworkPageSource(ctx, bookId, pageCount);
			} else {
				pageSource = new EmptyPageSource();
			}
		} else {
			pageSource = new EmptyPageSource();
		}

		this.context = ctx;
	}

	public void setListener(PageListener listener) {
		pageSource.setListener(listener);
	}

	public void setReadyListener(ReadyListener readyListener) {
		pageSource.setReadyListener(readyListener);
	}

	public boolean nextPage() {
		return pageSource.nextPage();
	}

	public boolean previousPage() {
		return pageSource.previousPage();
	}

	public byte[] getCurrentPage() {
		return pageSource.getCurrentPage();
	}

	public byte[] getPendingPage() {
		return pageSource.getPendingPage();
	}

	public int getPageIndex() {
		return pageSource.getPageIndex();
	}

	public boolean hasPendingLoad() {
		return false;
	}

	public int getPageCount() {
		return pageSource.getPageCount();
	}

	public void goToPage(int page) {
		pageSource.goToPage(page);
	}
}
