/*
 * Robolectric tests of the cartoon detail screen and the BrowserActivity reader, run against the
 * stub comic service while TestSupport.device switches the network on and off. detail builds
 * CartoonDetailActivity directly from an intent, and openReader goes from the detail of cartoon 1
 * into the reader. shows waits until the page on screen matches the colour of a stub page file,
 * while swipe and drag feed touch sequences to the current page view. Entries written to
 * collection.xml before a detail opens decide which buttons that detail shows.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.meltalia.application.Configuration;
import com.meltalia.data.Collection;
import com.meltalia.data.XmlWriterHelper;
import com.meltalia.db.DBHelper;
import com.meltalia.download.ApiUrls;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.ComicServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadOnlineTest {

	@Test
	public void detailShowsAndSavesTheCoverAndReadOnlineOpensTheReader() throws Exception {
		TestSupport.device(true);
		CartoonDetailActivity detail = detail(2);
		ImageView cover = (ImageView) detail.findViewById(R.id.cartoondetail_cover);
		TestSupport.waitFor("the cover", 30000, () -> cover.getDrawable() != null);
		// The cover is written to external storage under Meltalia/2 and must equal the stub file
		// byte for byte.
		File saved = new File(Environment.getExternalStorageDirectory(), "Meltalia/2/cover.png");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/cartoons/2/cover.png").toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.download_btn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.readonline_btn_only).getVisibility());
		detail.findViewById(R.id.readonline_btn).performClick();
		Intent read = TestSupport.nextStarted(detail, 30000);
		assertEquals(BrowserActivity.class.getName(), read.getComponent().getClassName());
		// Cartoon 2 has four pages in the stub data. Origin 2 marks online reading, and starting
		// the reader finishes the detail.
		assertEquals(4, read.getIntExtra("maxindex", 0));
		assertEquals(2, read.getIntExtra("origin", 0));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void collectedCartoonsGetOneButtonAndFailuresToast() throws Exception {
		TestSupport.device(true);
		Collection collected = new Collection();
		collected.id = 3;
		collected.title = "t3";
		collected.uri = "u";
		ArrayList<Collection> list = new ArrayList<Collection>();
		list.add(collected);
		XmlWriterHelper.writeCollectionToXml(RuntimeEnvironment.getApplication(), list);
		// A collected cartoon gets only the single read button. While its download is not
		// finished, that button reads online (origin 2).
		CartoonDetailActivity detail = detail(3);
		assertEquals(View.GONE, detail.findViewById(R.id.readonline_btn).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.download_btn).getVisibility());
		View only = detail.findViewById(R.id.readonline_btn_only);
		assertEquals(View.VISIBLE, only.getVisibility());
		only.performClick();
		assertEquals(2, TestSupport.nextStarted(detail, 30000).getIntExtra("origin", 0));

		// Once the entry is marked finished, the same button opens the local copy, with origin and
		// labelorigin both 1.
		collected.state = Collection.STATE_DOWNLOAD_FINISH;
		XmlWriterHelper.writeCollectionToXml(RuntimeEnvironment.getApplication(), list);
		detail = detail(3);
		detail.findViewById(R.id.readonline_btn_only).performClick();
		Intent local = TestSupport.nextStarted(detail, 30000);
		assertEquals(BrowserActivity.class.getName(), local.getComponent().getClassName());
		assertEquals(1, local.getIntExtra("origin", 0));
		assertEquals(1, local.getIntExtra("labelorigin", 0));

		String fail = detail.getString(R.string.detail_load_fail);
		// Id 99 is not in the stub data, so its detail request ends in the load-fail toast.
		// Offline, opening any detail gives the no-network toast at once.
		detail(99);
		TestSupport.waitFor("the failure toast", 30000, () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.device(false);
		detail = detail(3);
		assertEquals(detail.getString(R.string.net_msg_nonet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aButtonTappedWithoutTheDetailActsOnceItsRequestHasEnded() throws Exception {
		TestSupport.device(false);
		Collection finished = new Collection();
		finished.id = 3;
		finished.title = "t3";
		finished.uri = "u";
		finished.state = Collection.STATE_DOWNLOAD_FINISH;
		ArrayList<Collection> list = new ArrayList<Collection>();
		list.add(finished);
		XmlWriterHelper.writeCollectionToXml(RuntimeEnvironment.getApplication(), list);
		CartoonDetailActivity detail = detail(3);
		detail.findViewById(R.id.readonline_btn_only).performClick(); // read the download offline
		assertEquals(3, TestSupport.nextStarted(detail, 5000).getIntExtra("id", 0));

		TestSupport.device(true);
		CartoonDetailActivity missing = detail(99);
		// Toast 1 is the no-network toast from the offline detail and toast 2 is the failed
		// request for id 99. A read-online tap on that failed detail must give a third, the
		// load-fail toast, instead of opening the reader.
		TestSupport.waitFor("the failed request", 30000, () -> ShadowToast.shownToastCount() == 2);
		missing.findViewById(R.id.readonline_btn).performClick();
		TestSupport.waitFor("the failure toast", 5000, () -> ShadowToast.shownToastCount() == 3);
		assertEquals(detail.getString(R.string.detail_load_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readerPagesBySwipesTogglesButtonsAndResumesWhereLeft() throws Exception {
		TestSupport.device(true);
		BrowserActivity reader = openReader();
		shows(reader, 1);
		swipe(reader, -200);
		shows(reader, 2);
		swipe(reader, -200);
		shows(reader, 3);
		swipe(reader, -200);
		// Cartoon 1 has three pages here, so a third leftward swipe goes past the end and only
		// shows the last-page toast.
		assertEquals(reader.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
		swipe(reader, 200);
		shows(reader, 2);
		View buttons = reader.findViewById(R.id.showButton);
		// A swipe of zero distance is a tap, and it toggles the button bar: the first tap shows
		// it, the second hides it.
		swipe(reader, 0);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		swipe(reader, 0);
		assertEquals(View.GONE, buttons.getVisibility());
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());

		// Reopening the reader resumes at page 2, where the back key left it.
		reader = openReader();
		shows(reader, 2);
		// Offline, the step back is refused with a toast and page 2 stays; back online, the same
		// swipe reaches page 1.
		TestSupport.device(false);
		swipe(reader, 200);
		assertEquals(reader.getString(R.string.net_msg_nonet), ShadowToast.getTextOfLatestToast());
		shows(reader, 2);
		TestSupport.device(true);
		swipe(reader, 200);
		shows(reader, 1);
		swipe(reader, 200);
		assertEquals(reader.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageThatFailsNeitherHidesTheReaderNorComesBackAsTheNextPage() throws Exception {
		TestSupport.device(true);
		// pages 1 and 3 of cartoon 1 fail; the reader resumes at page 2
		ComicServer comics = new ComicServer(new File("stubs/data"));
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", ex -> {
			// Answers 404 for pages 1.jpg and 3.jpg of cartoon 1 and passes every other request to
			// ComicServer.
			if (ex.getRequestURI().getPath().matches(".*/1/[13]\\.jpg")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			} else {
				comics.handle(ex);
			}
		});
		pages.start();
		// The reader builds page urls from a private static base in ApiUrls. That base is pointed
		// at the local server here and restored in finally, so other tests see the usual value.
		Field files = ApiUrls.class.getDeclaredField("cartoonFileBaseUrl");
		files.setAccessible(true);
		Object url = files.get(null);
		files.set(null, "http://127.0.0.1:" + pages.getAddress().getPort() + "/cartoon_new/cartoonfile/");
		try {
			new DBHelper(RuntimeEnvironment.getApplication()).saveReadPosition(1, 2, 2);
			BrowserActivity reader = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("id", 1)
					.putExtra("maxindex", 3).putExtra("origin", 2).putExtra("labelorigin", 2)).setup().get();
			shows(reader, 2);
			swipe(reader, -200);
			// A forward swipe onto the failing page 3 leaves the index at 2 with no current page
			// held.
			assertEquals(2, reader.pager.getPageIndex());
			assertNull(reader.pager.getCurrentPage());
		} finally {
			files.set(null, url);
			pages.stop(0);
		}
	}

	@Test
	public void aSlowDownwardFlingScrollsATallPageBackUpAndARefreshKeepsThePage() throws Exception {
		TestSupport.device(false);
		// one page, its top twentieth red and the rest blue
		int[] pixels = new int[100 * 1000];
		Arrays.fill(pixels, Color.BLUE);
		Arrays.fill(pixels, 0, 100 * 50, Color.RED);
		Bitmap tall = Bitmap.createBitmap(pixels, 100, 1000, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tall.compress(Bitmap.CompressFormat.PNG, 100, png);
		File book = new File(Configuration.getDownloadLocalPath(9));
		book.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(book)) {
			// The book file starts with the PNG's length as four little-endian bytes, followed by
			// the PNG. Only the low two bytes are filled, so this holds for PNGs under 65,536
			// bytes; a 1,234-byte PNG gives 0xD2, 0x04, 0, 0.
			out.write(new byte[] { (byte) png.size(), (byte) (png.size() >> 8), 0, 0 });
			png.writeTo(out);
		}
		BrowserActivity reader = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("id", 9)
				.putExtra("maxindex", 1).putExtra("origin", 1).putExtra("labelorigin", 1)).setup().get();
		ImageSwitcher switcher = (ImageSwitcher) reader.findViewById(R.id.browser_switcher);
		TestSupport.waitFor("the page", 30000, () -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
		BrowserView page = (BrowserView) switcher.getCurrentView();
		drag(page, 400, 100, 2000); // slowly up by 300 px: no fling
		drag(page, 200, 216, 20); // down at 800 px/s: flings back to the top
		// Idling the looper lets the fling's scroller run, and computeScroll applies its last
		// position before the top pixel is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		page.computeScroll();
		assertTrue(near(Color.RED, top(page)));
		// refreshDisplay must keep the scroll position, so the top is still red afterwards.
		page.refreshDisplay();
		assertTrue(near(Color.RED, top(page)));
	}

	private static void drag(View view, float fromY, float toY, long millis) {
		// DOWN, one MOVE at the midpoint and UP, spread over millis, so the speed is the distance
		// over that time: 16 px in 20 ms is 800 px/s, and 300 px in 2,000 ms is 150 px/s.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, 160, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 160, toY, 0));
	}

	/** The colour the view draws at its top left. */
	private static int top(View view) {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// Draws the view into a bitmap of its own size and samples the pixel at 10, 10.
		return drawn.getPixel(10, 10);
	}

	private static CartoonDetailActivity detail(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartoonDetailActivity.class);
		// id, title and icon-uri are the extras given to the detail. The icon path follows the id.
		intent.putExtra("id", id);
		intent.putExtra("title", "t" + id);
		intent.putExtra("icon-uri", "http://service.example:8087/cartoons/" + id + "/icon.png");
		return Robolectric.buildActivity(CartoonDetailActivity.class, intent).setup().get();
	}

	private static BrowserActivity openReader() {
		CartoonDetailActivity detail = detail(1);
		detail.findViewById(R.id.readonline_btn).performClick();
		return Robolectric.buildActivity(BrowserActivity.class, TestSupport.nextStarted(detail, 30000)).setup().get();
	}

	private static void swipe(BrowserActivity reader, float dx) {
		View page = ((ImageSwitcher) reader.findViewById(R.id.browser_switcher)).getCurrentView();
		long t = SystemClock.uptimeMillis();
		// The swipe is centred on x 160: it starts dx/2 to one side and ends dx/2 to the other,
		// through a move at the midpoint, over 100 ms. For dx -200 it runs from 260 to 60, and for
		// dx 0 every event lands at 160.
		float x = 160 - dx / 2;
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, 201, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 200, 0));
		TestSupport.idle();
	}

	/** Waits until the page on screen has the background colour (left of the number) of the server's page n of cartoon 1. */
	private static void shows(BrowserActivity reader, int n) throws Exception {
		byte[] png = Files.readAllBytes(new File("stubs/data/cartoons/1/pages/" + n + ".png").toPath());
		Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
		// One fifth across and halfway down, a point in the page's background.
		int want = page.getPixel(page.getWidth() / 5, page.getHeight() / 2);
		ImageSwitcher switcher = (ImageSwitcher) reader.findViewById(R.id.browser_switcher);
		TestSupport.waitFor("page " + n, 30000, () -> {
			Object shown = ((ImageView) switcher.getCurrentView()).getDrawable();
			if (!(shown instanceof BitmapDrawable))
				return false;
			Bitmap b = ((BitmapDrawable) shown).getBitmap();
			int got = b.getPixel(b.getWidth() / 5, b.getHeight() / 2);
			return near(got, want);
		});
	}

	/**
	 * Alpha is not compared; each of the three colour bytes may differ by at most 12.
	 */
	private static boolean near(int a, int b) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((a >> s & 255) - (b >> s & 255)) > 12)
				return false;
		return true;
	}
}
