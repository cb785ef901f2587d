/*
 * Serves pages of a book from a local record file. The constructor indexes each record's offset,
 * and goToPage reads the requested page and its neighbours on a background thread. nextPage and
 * previousPage then shift a window of previous, current and next buffers and start a read of the
 * new neighbour. The loader thread and page turns share the file position, the buffers and the
 * loaded and forward flags, and the loader holds lock while it reads. setListener must come first,
 * since page turns return false without a listener, and goToPage must run before anything is
 * shown.
 */
package com.meltalia.pages;

import android.app.ProgressDialog;
import android.content.Context;

import com.meltalia.application.Configuration;
import com.meltalia.application.UserTask;
import com.meltalia.cartoon.R;
import com.meltalia.download.BitmapScaler;
import com.meltalia.download.ProgressDialogs;
import com.meltalia.download.RecordFiles;
import com.meltalia.download.StreamUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class FilePageSource implements PageSource {

	private PageListener listener = null;
	private ReadyListener readyListener;

	private RandomAccessFile file = null;
	private int pageCount = 0;
	private int pendingCount = 0;

	private byte[] currentPage = null;
	// [0] holds the previous page, [1] the next one
	private byte[][] pageBuffers = new byte[3][];
	private int currentIndex = 0;

	private Vector<Long> offsets = new Vector<Long>();

	private int startPage;
	private int pageSlots = 0;
	private boolean suspended = false;

	/**
	 * Holds the shown page after a turn went past either end, while currentPage is null; advance
	 * and retreat use it in place of the null current page.
	 */
	private byte[] nextPage = null;

	private boolean initialLoad = true;
	/**
	 * Set by the loader thread once its read is stored; page turns check it to decide whether they
	 * must wait.
	 */
	private volatile boolean loaded;
	/**
	 * Tells the loader which neighbour slot a later read fills: true for slot 1, false for slot 0.
	 */
	private volatile boolean forward = true;

	private Context context;

	public FilePageSource(Context ctx, int bookId) {
		this.context = ctx;

		for (int i = 0; i < pageBuffers.length; i++) {
			pageBuffers[i] = null;
		}

		try {
			// indexRecords fills offsets with one entry per record, so pageCount equals the record
			// count; a missing file leaves file null, and then every page turn returns false.
			file = new RandomAccessFile(Configuration.getDownloadLocalPath(bookId), "r");
			if (file != null) {
				RecordFiles.indexRecords(file, offsets);
				pageCount = offsets.size();
			}
		} catch (FileNotFoundException e) {
			file = null;
		}
	}

	/**
	 * Moves the window forward: the shown or pending page becomes slot 0 and the preloaded slot 1
	 * becomes current. Example with 5 pages at index 2: the index becomes 3, and since 4 < 5 the
	 * file is positioned at record 4, which the loader reads into slot 1.
	 */
	private void advance() {
		currentIndex++;

		if (currentPage != null) {
			pageBuffers[0] = currentPage;
		} else {
			pageBuffers[0] = nextPage;
		}

		nextPage = null;

		currentPage = pageBuffers[1];

		if ((currentIndex + 1) < pageCount) {
			forward = true;
			loaded = false;
			if (currentIndex >= 0 && currentIndex < offsets.size()) {
				try {
					file.seek(offsets.get(currentIndex + 1));
					new Thread(loader).start();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public boolean nextPage() {
		if (file != null && listener != null) {
			// waits until a running load has released the lock
			synchronized (lock) {
			}
			// If the neighbour is still being read, a dialog shows while a background task checks
			// loaded every 100 ms, then advances and notifies readyListener; otherwise the turn
			// happens at once.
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
				// Past the last page nothing is read: the shown page is parked in nextPage and
				// currentPage becomes null, yet the call still returns true.
				if (nextPage == null) {
					nextPage = currentPage;
				}

				currentPage = null;
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirror of advance: the current page moves to slot 1 and slot 0 becomes current; while a page
	 * exists before the new one, its record is read into slot 0.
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

		if (currentIndex > 0) {
			loaded = false;
			forward = false;
			if (currentIndex >= 0 && currentIndex < offsets.size()) {
				try {
					file.seek(offsets.get(currentIndex - 1));
					new Thread(loader).start();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public boolean previousPage() {
		if (file != null && listener != null) {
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
	 * Takes a 1-based page number: goToPage(3) sets index 2 and reads record 2 along with its
	 * neighbours. A number below 1 or above the record count sets the index but starts no read.
	 */
	@Override
	public void goToPage(int index) {
		startPage = index - 1;
		currentIndex = index - 1;
		forward = true;
		loaded = false;
		initialLoad = true;
		pageSlots = pageBuffers.length;

		if (currentIndex >= 0 && currentIndex < offsets.size()) {
			try {
				file.seek(offsets.get(currentIndex));
				new Thread(loader).start();
			} catch (IOException e) {
			}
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

	private Runnable loader = new Runnable() {

		@Override
		public void run() {
			// Holding lock for the whole read makes page turns that enter their empty synchronized
			// block wait until the read ends.
			synchronized (lock) {
				// The first load after goToPage reads the current record and then its neighbours
				// into slots 0 and 1, with the listener told of start and end.
				if (initialLoad) {
					if (listener != null) {
						listener.onLoadStart(FilePageSource.this);
					}

					currentPage = new StreamUtils().readAllBytes(RecordFiles.readRecord(file));

					// A startPage above 0 means a page exists before the current one.
					if (startPage > 0) {
						try {
							file.seek(offsets.get(currentIndex - 1));
						} catch (IOException e) {
							e.printStackTrace();
						}
						pageBuffers[0] = new StreamUtils().readAllBytes(RecordFiles.readRecord(file));
						if (currentIndex + 1 < offsets.size()) {
							try {
								file.seek(offsets.get(currentIndex + 1));
							} catch (IOException e) {
								e.printStackTrace();
							}
							pageBuffers[1] = new StreamUtils().readAllBytes(RecordFiles.readRecord(file));
						}
					} else if (currentIndex + 1 < offsets.size()) {
						try {
							file.seek(offsets.get(currentIndex + 1));
						} catch (IOException e) {
							e.printStackTrace();
						}
						pageBuffers[1] = new StreamUtils().readAllBytes(RecordFiles.readRecord(file));
					}
					initialLoad = false;

					if (listener != null) {
						listener.onLoadEnd(FilePageSource.this);
					}

					loaded = true;
				} else {
					// Later reads start at the position the page turn sought and are scaled to the
					// configured maximum width; the initial load keeps its bytes unscaled.
					byte[] bytes = new StreamUtils().readAllBytes(RecordFiles.readRecord(file));
					int width = Configuration.getDestMaxW(context);
					bytes = new BitmapScaler(context).scaleToWidth(bytes, width);

					if (forward) {
						pageBuffers[1] = bytes;
					} else {
						pageBuffers[0] = bytes;
					}

					// Set after the slot is filled, so a waiting page turn never takes the old
					// buffer nor seeks the file while this read runs.
					loaded = true;
				}
			}
		}
	};
}
