/*
 * Serves a book's pages by downloading each page image through a DownloadQueue. ChunkListener
 * stores the downloaded bytes in the previous or next slot, and LoadListener reacts to each
 * outcome. After goToPage, LoadListener runs a start-up sequence: it shows the requested page,
 * fetches the previous page when one exists, and then fetches the next page. Page turns work as in
 * the file source, shifting the slots and fetching the new neighbour. They wait on the loaded
 * flag, and they refuse to act when the device is offline or no listener is set.
 */
package com.meltalia.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.meltalia.application.UserTask;
import com.meltalia.cartoon.R;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.DownloadCallback;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.ItemCallback;
import com.meltalia.download.NetworkUtils;
import com.meltalia.download.ProgressDialogs;

public final class NetworkPageSource implements PageSource {

	private PageListener listener = null;
	private ReadyListener readyListener;

	/**
	 * Before each new fetch the queue is cancelled and reset, so only the latest request runs.
	 */
	private DownloadQueue loader;

	private int pageCount = 0;
	private int cacheSize = 0;

	private byte[] currentPage = null;
	// [0] holds the previous page, [1] the next one
	private byte[][] pageBuffers = new byte[2][];

	private byte[] nextPage = null;

	private int bookId;
	private int startPage;
	/**
	 * Zero-based; URLs use 1-based page numbers, so currentIndex + 1 is the shown page.
	 */
	private int currentIndex = 0;

	@SuppressWarnings("unused")
	private boolean endReached = false;

	/**
	 * True from goToPage until the first page has arrived or failed; onLoadStart is reported only
	 * while it holds.
	 */
	private boolean active = true;
	/**
	 * True while the previous page is fetched during the initial load; the next success or
	 * failure then triggers loadAhead.
	 */
	private boolean switching = false;

	private volatile boolean loaded;
	private volatile boolean forward = true;

	private Context context;

	public NetworkPageSource(Context ctx, int bookId, int maxPages) {
		pageCount = maxPages;

		this.context = ctx;
		this.bookId = bookId;

		for (int i = 0; i < pageBuffers.length; i++) {
			pageBuffers[i] = null;
		}

		loader = new DownloadQueue(ctx, new LoadListener(), new ChunkListener());

	}

	/**
	 * Moves the window forward and clears the slot it took from, then fetches the page after the
	 * new current one when there is one.
	 */
	private void advance() {
		currentIndex++;

		if (currentPage != null) {
			pageBuffers[0] = currentPage;
		} else {
			pageBuffers[0] = nextPage;
		}

		nextPage = null;

		// The slot is emptied once taken, so a failed fetch of the next page leaves no old page in it.
		currentPage = pageBuffers[1];
		pageBuffers[1] = null;

		if (currentIndex < pageCount - 1) {
			forward = true;
			loaded = false;
			// Once the index has been incremented, page number currentIndex + 2 is the page that
			// follows: with a new currentIndex of 4, page 5 is shown and page 6 is requested.
			String url = ApiUrls.getInstance().getCartoonWorksImageUrl(bookId, currentIndex + 1 + 1);
			loader.cancelCurrent();
			loader.reset();
			// Queued with 1, the same number as the next-page slot.
			loader.addItem(url, 1, forward ? 1 : 0);
			loader.loadCurrent();
		}
	}

	@Override
	public boolean nextPage() {
		// When offline, a toast is shown and the call returns false without changing any state.
		if (!NetworkUtils.isOnline(context)) {
			Toast.makeText(context, context.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (listener != null) {
			// waits until a running load has released the lock
			synchronized (lock) {
			}
			// While the next page has not arrived, a dialog shows and a background task checks
			// loaded every 100 ms before advancing and notifying readyListener.
			if ((currentIndex + 1) < pageCount) {
				if (!loaded) {
					final ProgressDialog pd = ProgressDialogs.createProgressDialog(context.getString(R.string.load_msg), context);
					pd.show();
					new UserTask<Object, Object, Object>() {
						@Override
						public Object doInBackground(Object... params) {
							while (!loaded) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							return 0;
						}

						@Override
						public void onPostExecute(Object result) {
							super.onPostExecute(result);
							pd.cancel();
							advance();
							if (readyListener != null) {
								readyListener.onReady();
							}
						}
					}.execute();
				} else {
					advance();
				}
			} else {
				// Past the last page, the shown page is parked in nextPage, currentPage becomes
				// null, and the call returns true.
				if (nextPage == null) {
					nextPage = currentPage;
				}

				currentPage = null;

				endReached = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirror of advance: the current page moves to slot 1, slot 0 becomes current and is cleared,
	 * and the page before it is fetched while the index is above 0.
	 */
	private void retreat() {
		currentIndex--;

		if (currentPage != null) {
			pageBuffers[1] = currentPage;
		} else {
			pageBuffers[1] = nextPage;
		}

		nextPage = null;

		currentPage = pageBuffers[0];
		pageBuffers[0] = null;

		if (currentIndex > 0) {
			forward = false;
			loaded = false;
			// After the decrement, currentIndex itself is the 1-based number of the preceding
			// page: with currentIndex 3, page 3 (index 2) is requested.
			String url = ApiUrls.getInstance().getCartoonWorksImageUrl(bookId, currentIndex + 1 - 1);
			loader.cancelCurrent();
			loader.reset();
			loader.addItem(url, 0, forward ? 1 : 0);
			loader.loadCurrent();
		}
	}

	@Override
	public boolean previousPage() {
		if (!NetworkUtils.isOnline(context)) {
			Toast.makeText(context, context.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (listener != null) {
			// waits until a running load has released the lock
			synchronized (lock) {
			}
			if (currentIndex > 0) {
				if (!loaded) {
					final ProgressDialog pd = ProgressDialogs.createProgressDialog(context.getString(R.string.load_msg), context);
					pd.show();
					new UserTask<Object, Object, Object>() {
						@Override
						public Object doInBackground(Object... params) {
							while (!loaded) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							return 0;
						}

						@Override
						public void onPostExecute(Object result) {
							super.onPostExecute(result);
							pd.cancel();
							retreat();
							if (readyListener != null) {
								readyListener.onReady();
							}
						}
					}.execute();
				} else {
					retreat();
				}
			} else {
				if (nextPage == null) {
					nextPage = currentPage;
				}

				currentPage = null;
			}
			return true;
		}
		return false;
	}

	@Override
	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	/**
	 * startPage is set even when offline, but the index and the fetch are not; unlike advance, the
	 * queue is not cancelled or reset before the item is added.
	 */
	@Override
	public void goToPage(int index) {
		startPage = index - 1;
		if (!NetworkUtils.isOnline(context)) {
			Toast.makeText(context, context.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			return;
		} else {
			currentIndex = index - 1;
			forward = true;
			loaded = false;
			String url = ApiUrls.getInstance().getCartoonWorksImageUrl(bookId, currentIndex + 1);
			loader.addItem(url, 1, forward ? 1 : 0);
			loader.loadCurrent();
			active = true;
		}
	}

	@Override
	public byte[] getCurrentPage() {
		return currentPage;
	}

	@Override
	public int getPageIndex() {
		return currentIndex;
	}

	private int loadedCount;

	public int getLoadedCount() {
		return loadedCount;
	}

	@Override
	public void setReadyListener(ReadyListener readyListener) {
		this.readyListener = readyListener;
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public byte[] getPendingPage() {
		return nextPage;
	}

	private Object lock = new Object();

	/**
	 * Turns download outcomes into buffer moves, follow-up fetches and listener calls, using
	 * active and switching to track the start-up sequence.
	 */
	final class LoadListener implements DownloadCallback {
		@Override
		public void onProgress(Object id, long progress, long length) {
		}

		@Override
		public void onStart() {
			if (active && listener != null) {
				listener.onLoadStart(NetworkPageSource.this);
			}
		}

		@Override
		public void onFailure(Object id) {
			// A failure also sets loaded so the 100 ms polls end, except during the start-up, which
			// ends here as on success: the next page is still fetched and the load reported ended.
			// The target slot keeps whatever it held before.
			loaded = !active && !switching;

			// Example: if goToPage(1) fails, currentPage stays null, active is cleared, page 2 is
			// still fetched and onLoadEnd is reported.
			if (active || switching) {
				active = false;
				loadAhead();
				if (listener != null) {
					listener.onLoadEnd(NetworkPageSource.this);
				}
			}
			// onPageUpdated is raised on every failure, whether or not it happens during start-up.
			if (listener != null) {
				listener.onPageUpdated(NetworkPageSource.this);
			}
		}

		/**
		 * Outside start-up, only loaded is set to true, since the bytes are already in their slot.
		 */
		@Override
		public void onSuccess(Object id) {
			// During the start-up another fetch follows at once, so loaded stays false until the
			// page after the shown one has arrived.
			loaded = !active && !switching;

			// At start-up the requested page is in slot 1 and becomes current. Example:
			// goToPage(4) shows page 4; since startPage 3 is above 0, page 3 is fetched into slot
			// 0 with switching set, and its outcome then leads to loadAhead fetching page 5.
			if (active) {
				currentPage = pageBuffers[1];
				pageBuffers[1] = null;

				if (startPage > 0) {
					switching = true;
					forward = false;
					loaded = false;
					String url = ApiUrls.getInstance().getCartoonWorksImageUrl(bookId, currentIndex + 1 - 1);
					loader.cancelCurrent();
					loader.reset();
					loader.addItem(url, 0, forward ? 1 : 0);
					loader.loadCurrent();
				} else {
					loadAhead();
					if (listener != null) {
						listener.onLoadEnd(NetworkPageSource.this);
					}
				}

				active = false;
			} else if (switching) {
				loadAhead();
				if (listener != null) {
					listener.onLoadEnd(NetworkPageSource.this);
				}
			}
		}

		/**
		 * Requests the page after the current one into slot 1 and ends the switching phase.
		 */
		private void loadAhead() {
			forward = true;
			loaded = false;
			String url = ApiUrls.getInstance().getCartoonWorksImageUrl(bookId, currentIndex + 1 + 1);
			loader.cancelCurrent();
			loader.reset();
			loader.addItem(url, 1, forward ? 1 : 0);
			loader.loadCurrent();
			switching = false;
		}
	}

	/**
	 * Stores each downloaded byte array at the reported slot index; a null chunk leaves the slot
	 * unchanged. onSuccess reads slot 1 at start-up, so it depends on this storing the page first.
	 */
	final class ChunkListener implements ItemCallback {
		@Override
		public void onItemLoaded(int idx, int total, Object data) {
			byte[] chunk = (byte[]) data;
			if (chunk != null) {
				pageBuffers[idx] = chunk;
			}
		}
	}
}
