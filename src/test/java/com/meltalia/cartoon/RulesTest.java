/*
 * Checks the persistence rules of the read-position, account and introduction stores, the ordering
 * and cancel behaviour of the image download queue, and the bitmap scaler. The store tests first
 * assert default values, so they rely on each test starting with empty databases, and they reopen
 * a store to prove values were written rather than just held in memory. The queue tests use
 * Recorder as both callbacks; it cancels or resets the queue from inside a callback at a chosen
 * count.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltalia.dao.IntroductionDao;
import com.meltalia.db.AccountStore;
import com.meltalia.db.DBHelper;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.BitmapScaler;
import com.meltalia.download.DownloadCallback;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.ItemCallback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the stores, the image queue and the scaler that the app's screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Expected bytes for page n of cartoon 2, read relative to the working directory; downloaded
	 * pages are compared against these.
	 */
	private static byte[] page(int n) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/data/cartoons/2/pages/" + n + ".png"));
	}

	@Test
	public void readPositionDefaultsToOneAndDeleteClearsIt() {
		DBHelper db = new DBHelper(context);
		assertEquals(1, db.getReadPosition(2, 0));
		db.saveReadPosition(2, 3, 0);
		db.saveReadPosition(2, 0, 1);
		db.close();
		db = new DBHelper(context);
		assertEquals(3, db.getReadPosition(2, 0));
		assertEquals(1, db.getReadPosition(2, 1));
		db.saveReadPosition(2, 4, 0);
		assertEquals(4, db.getReadPosition(2, 0));
		db.delete(2);
		assertEquals(1, db.getReadPosition(2, 0));
		db.close();
	}

	@Test
	public void loginStateFollowsLoginAndUnbinding() {
		AccountStore store = new AccountStore(context);
		assertEquals(0, store.getLoginState());
		assertEquals(0, store.getLoginFlag());
		assertNull(store.getAccount());
		store.saveAccount("t", "s", "reader", "pw", 1, "7");
		assertEquals(1, store.getLoginState());
		store.setLoginFlag(0);
		assertEquals(0, store.getLoginState());
		assertEquals("reader", store.getUserName());
		store.updateAccount("t2", "s2", "reader", "pw", 0, "7");
		store.close();
		store = new AccountStore(context);
		assertEquals(1, store.getLoginState());
		assertEquals("t2", store.getAccessToken());
		store.close();
	}

	@Test
	public void firstLaunchAndIntroductionCountOnce() {
		IntroductionDao dao = new IntroductionDao(context);
		assertEquals(0, dao.getFirstTime());
		assertEquals(0, dao.getFirstTime());
		assertEquals(0, dao.getShownCount());
		dao.markShown();
		dao.close();
		dao = new IntroductionDao(context);
		assertTrue(dao.getFirstTime() > 0);
		assertEquals(1, dao.getShownCount());
		dao.close();
	}

	/**
	 * Counters at 0 disable their hook: starts is incremented before the compare and loaded.size()
	 * is at least 1 when checked, so neither can match 0.
	 */
	final class Recorder implements DownloadCallback, ItemCallback {
		DownloadQueue queue = new DownloadQueue(context, this, this);
		List<Integer> loaded = new ArrayList<Integer>(), failed = new ArrayList<Integer>();
		List<byte[]> bytes = new ArrayList<byte[]>();
		int starts, pauseAtStart, resetAtLoad;

		public void onItemLoaded(int index, int type, Object data) {
			loaded.add(index);
			bytes.add((byte[]) data);
			// Resetting from inside the load callback is what queueResetDropsTheRest relies on to
			// drop the rest of the queue.
			if (loaded.size() == resetAtLoad) {
				queue.reset();
			}
		}

		public void onStart() {
			if (++starts == pauseAtStart) {
				// Cancelling on the nth start stops the item that just began. With pauseAtStart 2,
				// page 1 finishes and page 2 is held back.
				queue.cancelCurrent();
			}
		}

		public void onProgress(Object id, long done, long total) {
		}

		public void onSuccess(Object index) {
		}

		public void onFailure(Object index) {
			// The index is the page number that add passed to addItem, boxed as an Integer.
			failed.add((Integer) index);
		}

		void add(int... pages) {
			for (int n : pages) {
				queue.addItem(ApiUrls.getCartoonWorksImageUrl(2, n), n, 0);
			}
		}
	}

	@Test
	public void queuePausesKeepingItemsAndResumesInOrder() throws Exception {
		TestSupport.device(true);
		Recorder r = new Recorder();
		r.pauseAtStart = 2;
		r.add(1, 2, 3, 5, 4);
		r.queue.loadCurrent();
		TestSupport.waitFor("the pause", 30000, () -> r.starts == 2);
		// The sleep and the idle give a late callback from the cancelled item time to arrive, so
		// the single-load assertion is meaningful.
		Thread.sleep(300);
		TestSupport.idle();
		assertEquals(List.of(1), r.loaded);
		assertFalse(r.queue.isFinished());
		r.queue.loadCurrent();
		TestSupport.waitFor("the rest", 30000, () -> r.queue.isFinished() && r.loaded.size() + r.failed.size() == 5);
		assertEquals(List.of(1, 2, 3, 4), r.loaded);
		assertEquals(List.of(5), r.failed);
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(page(i + 1), r.bytes.get(i));
		}
	}

	@Test
	public void queueResetDropsTheRest() {
		TestSupport.device(true);
		Recorder r = new Recorder();
		r.resetAtLoad = 1;
		r.add(1, 2, 3);
		r.queue.loadCurrent();
		TestSupport.waitFor("the first page", 30000, () -> r.loaded.size() == 1);
		assertTrue(r.queue.isFinished());
		r.add(4);
		r.queue.loadCurrent();
		TestSupport.waitFor("the page added after reset", 30000, () -> r.loaded.size() == 2);
		TestSupport.idle();
		assertEquals(List.of(1, 4), r.loaded);
	}

	@Test
	public void scalerKeepsAspectAndRejectsNonImages() throws Exception {
		byte[] scaled = BitmapScaler.scaleToWidth(page(1), 90);
		Bitmap bitmap = BitmapFactory.decodeByteArray(scaled, 0, scaled.length);
		assertEquals(90, bitmap.getWidth());
		assertEquals(120, bitmap.getHeight());
		assertNull(BitmapScaler.scaleToWidth("not an image".getBytes(), 90));
	}
}
