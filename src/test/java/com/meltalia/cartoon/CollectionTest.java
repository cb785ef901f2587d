/*
 * Robolectric tests of the collection (download) tab. Each test reaches MainTabActivity through
 * LoadingActivity or a restart, starts or resumes downloads, and checks four things: the saved
 * collection.xml, the files under the download paths, the list rows and the service's
 * notifications. Saved files are compared with bytes fetched straight from the comic service.
 * openTabs and openService fill the fields tabsController, tabs, mainIntent and service, and
 * restart replaces them, so those helpers must run before anything reads them. saved() rereads the
 * XML on every call, so the waits poll persisted state.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltalia.application.Configuration;
import com.meltalia.data.Cartoon;
import com.meltalia.data.Collection;
import com.meltalia.data.CollectionListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.data.XmlWriterHelper;
import com.meltalia.db.DBHelper;
import com.meltalia.download.DownloadTask;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.FileStreams;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainTabActivity> tabsController;
	private MainTabActivity tabs;
	private Intent mainIntent;
	/**
	 * Created by openService and replaced on restart; tests reach its tasks map and its binder
	 * through this field.
	 */
	private DownloadService service;

	@Test
	public void downloadFromTheDetailSavesTheWholeFileAndItsFinishOpensTheLocalCopy() throws Exception {
		TestSupport.device(true);
		openTabs();
		// download returns the confirmation dialog, whose message carries the file size: 13.4KB
		// for cartoon 2 in the stub data.
		AlertDialog ask = download(2);
		assertTrue(shadowOf(ask).getMessage().toString().contains("13.4KB"));
		ListView list = collectionList();
		// The entry appears both in the list and in the XML as soon as the download is confirmed,
		// before any bytes have arrived.
		assertEquals(2, ((Collection) list.getItemAtPosition(0)).id);
		assertEquals(2, saved().get(0).id);
		// The tab activity's binding to the service completes asynchronously, so the test polls
		// until getDownloadService returns it.
		TestSupport.waitFor("the bound service", 30000, () -> tabs.getDownloadService() != null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The finish notification is posted under the cartoon's id, 2.
		TestSupport.waitFor("the finish notification", 30000, () -> shadowOf(nm).getNotification(2) != null);
		assertArrayEquals(serverBytes(2), Files.readAllBytes(new File(Configuration.getDownloadLocalPath(2)).toPath()));
		// State 3 is the finished state; in these tests state 1 is a paused entry and state 2 a
		// failed one.
		assertEquals(3, saved().get(0).state);
		View row = row(list, 0);
		assertEquals("100%", text(row, R.id.downloaditem_progressdesc));
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.downloaditem_progress)).getProgress());
		// The row hides its progress bar only after a delay. Advancing the main looper two seconds
		// runs that step, and a freshly built row then reports GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.downloaditem_progress).getVisibility());
		// The icon path is written into the entry separately from the finish, so it is polled on
		// its own.
		TestSupport.waitFor("the icon", 30000, () -> "Meltalia/2/icon.png".equals(saved().get(0).iconLocalPath));
		assertTrue(new File(Configuration.getDownloadLocalDirectory(2), "icon.png").isFile());

		// Sending the notification's content intent opens the local copy: BrowserActivity with id
		// 2 and origin 1, the origin used for downloaded reading. The notification is cleared once
		// the intent has been sent.
		shadowOf(nm).getNotification(2).contentIntent.send();
		TestSupport.idle();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(2, browser.getIntExtra("id", 0));
		assertEquals(1, browser.getIntExtra("origin", 0));
		assertEquals(null, shadowOf(nm).getNotification(2));
	}

	@Test
	public void stopPausesWithTheBytesSoFarAndRecoverAfterARestartFinishesTheFile() throws Exception {
		TestSupport.device(true);
		openTabs();
		// The sample is too small to stop in the middle: the download task is held before it runs, so the
		// stop lands before completion (with no bytes yet); recoverAsksForTheRestOnly covers a later stop.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		download(3);
		TestSupport.waitFor("the download task", 30000, () -> !held.isEmpty());
		row(collectionList(), 0).findViewById(R.id.downloaditem_stop).performClick();
		// cancelled is a private field of DownloadTask. Reading it by reflection shows when the
		// stop click has reached the task the service keeps under id 3.
		Field cancelled = DownloadTask.class.getDeclaredField("cancelled");
		cancelled.setAccessible(true);
		DownloadTask task = service.tasks.get(3);
		TestSupport.waitFor("the pause", 30000, () -> get(cancelled, task));
		// Later AsyncTasks go back to the thread pool. The held runnable runs on a thread of its
		// own so this thread can keep polling.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new Thread(held.get(0)).start();
		TestSupport.waitFor("the paused entry", 30000, () -> saved().get(0).state == 1);
		byte[] server = serverBytes(3);
		File dat = new File(Configuration.getDownloadLocalPath(3));
		// The paused entry keeps the server's full length as its total, and as its current length
		// exactly what the .dat file holds; recover resumes from that value.
		assertEquals(server.length, saved().get(0).totalLength);
		assertEquals(dat.length(), saved().get(0).currentLength);

		restart();
		// After a restart with the network off, the row shows 0% from the saved lengths. Both stop
		// and recover answer with the no-network toast.
		TestSupport.device(false);
		View row = row(collectionList(), 0);
		assertTrue(row.findViewById(R.id.downloaditem_recover).isEnabled());
		assertEquals("0%", text(row, R.id.downloaditem_progressdesc));
		for (int button : new int[] { R.id.downloaditem_stop, R.id.downloaditem_recover }) {
			row.findViewById(button).performClick();
			assertEquals(app.getString(R.string.net_msg_nonet), ShadowToast.getTextOfLatestToast());
		}
		TestSupport.idle();
		// None of the offline clicks bound the service, and the entry stays paused.
		assertEquals(null, tabs.getDownloadService());
		assertEquals(1, saved().get(0).state);
		TestSupport.device(true);
		row.findViewById(R.id.downloaditem_recover).performClick();
		TestSupport.waitFor("the finished entry", 30000, () -> saved().get(0).state == 3);
		assertArrayEquals(server, Files.readAllBytes(dat.toPath()));
	}

	@Test
	public void recoverAsksForTheRestOnlyAndARefusedDownloadIsMarkedFailedAndCanBeRetried() throws Exception {
		TestSupport.device(true);
		openTabs();
		// what a stop half-way leaves: half of content.dat and the entry paused at that many bytes
		byte[] server = serverBytes(3);
		// For a 10,000-byte file, 5,000 bytes are written to disk and saved as currentLength, so
		// recover asks only for bytes from 5,000 on and the row shows 50%.
		int half = server.length / 2;
		File dat = new File(Configuration.getDownloadLocalPath(3));
		dat.getParentFile().mkdirs();
		Files.write(dat.toPath(), Arrays.copyOf(server, half));
		// and an entry paused past the end of its file, which the service refuses (416)
		byte[] other = serverBytes(1);
		// Written straight to collection.xml before the service is created, so both the service
		// and the list start from these two paused entries.
		XmlWriterHelper.writeCollectionToXml(app, new ArrayList<>(Arrays.asList(paused(3, half, server.length), paused(1, other.length, other.length + 1))));
		openService();
		// Child 2 of the tab widget is the collection tab, as in restart.
		tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
		ListView list = collectionList();
		assertEquals("50%", text(row(list, 0), R.id.downloaditem_progressdesc));
		row(list, 0).findViewById(R.id.downloaditem_recover).performClick();
		TestSupport.waitFor("the finished entry", 30000, () -> saved().get(0).state == 3);
		assertArrayEquals(server, Files.readAllBytes(dat.toPath()));
		row(list, 1).findViewById(R.id.downloaditem_recover).performClick();
		// State 2 marks the failure both in the XML and in the adapter's item.
		TestSupport.waitFor("the failed entry", 30000, () -> saved().get(1).state == 2);
		assertEquals(2, ((Collection) list.getItemAtPosition(1)).state);
		// A failed row keeps stop enabled; stopping it makes recover available again.
		assertTrue(row(list, 1).findViewById(R.id.downloaditem_stop).isEnabled());
		// stop, then recover: the whole file is asked for again
		row(list, 1).findViewById(R.id.downloaditem_stop).performClick();
		View row = row(list, 1);
		assertTrue(row.findViewById(R.id.downloaditem_recover).isEnabled());
		row.findViewById(R.id.downloaditem_recover).performClick();
		TestSupport.waitFor("the retried entry", 30000, () -> saved().get(1).state == 3);
		assertArrayEquals(other, Files.readAllBytes(new File(Configuration.getDownloadLocalPath(1)).toPath()));
	}

	@Test
	@Config(shadows = TestSupport.ApnProxy.class)
	public void throughAGatewayThatIgnoresRangesRecoverStillSavesTheFileAndReportsComeAsCurrentThenTotal() throws Exception {
		// Under wap() and the ApnProxy shadow, downloads pass through a gateway that returns the
		// whole file to a partial request. The half file already on disk must therefore end up
		// equal to the server's file, not longer.
		TestSupport.wap();
		byte[] two = serverBytes(2), three = serverBytes(3);
		File dat = new File(Configuration.getDownloadLocalPath(3));
		dat.getParentFile().mkdirs();
		Files.write(dat.toPath(), Arrays.copyOf(three, three.length / 2));
		// Entry 2 is paused with both lengths 0, so its total is unknown until its first response
		// arrives.
		XmlWriterHelper.writeCollectionToXml(app, new ArrayList<>(Arrays.asList(paused(3, three.length / 2, three.length), paused(2, 0, 0))));
		openService();
		// The binder is driven directly instead of through row buttons. The callback records each
		// progress report as id, current and total.
		IDownloadService binder = IDownloadService.Stub.asInterface(service.onBind(null));
		List<long[]> reports = new ArrayList<>();
		binder.registerCallback(new IDownloadServiceCallback.Stub() {
			public void onProgress(int id, long current, long total) {
				reports.add(new long[] { id, current, total });
			}
		});
		// the gateway answers the rest's request with the whole file
		binder.stopDownload(3);
		TestSupport.waitFor("the finished entry", 30000, () -> saved().get(0).state == 3);
		assertArrayEquals(three, Files.readAllBytes(dat.toPath()));
		// a stop before any byte of 2 came, then recover: 10KB reads over WAP report part of the file first
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		binder.stopDownload(2);
		TestSupport.waitFor("the download task", 30000, () -> !held.isEmpty());
		// The task for entry 2 is held before it runs, and pauseDownload then pauses it. Once
		// released, the task saves the total length it learned and stops.
		binder.pauseDownload(2);
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new Thread(held.get(0)).start();
		TestSupport.waitFor("the paused entry", 30000, () -> saved().get(1).totalLength == two.length);
		binder.stopDownload(2);
		TestSupport.waitFor("the finished entry", 30000, () -> saved().get(1).state == 3);
		assertArrayEquals(two, Files.readAllBytes(new File(Configuration.getDownloadLocalPath(2)).toPath()));
		// There must be a report at 0 of the full length, one part of the way through, and none
		// with current above total, so the total is known before any bytes are counted.
		assertTrue(reports.stream().anyMatch(r -> r[0] == 2 && r[1] == 0 && r[2] == two.length));
		assertTrue(reports.stream().anyMatch(r -> r[0] == 2 && r[1] > 0 && r[1] < two.length));
		assertTrue(reports.stream().allMatch(r -> r[1] <= r[2]));
	}

	@Test
	public void theCollectionSurvivesARestartAndDeleteLeavesNothingOfIt() throws Exception {
		TestSupport.device(true);
		openTabs();
		downloaded(2);
		// A read position is stored for cartoon 2 so the check at the end can see what the delete
		// did to it.
		new DBHelper(app).saveReadPosition(2, 3, 1);
		restart();
		ListView list = collectionList();
		assertEquals(1, list.getCount());
		View row = row(list, 0);
		assertEquals("机器人阿乐", text(row, R.id.collection_title));
		assertNotNull(((ImageView) row.findViewById(R.id.collection_icon)).getDrawable());
		// After the restart, the finished row shows its description and no progress bar.
		assertEquals(View.GONE, row.findViewById(R.id.downloaditem_progress).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.collection_desc).getVisibility());

		// Delete asks first. Confirming removes the row, the XML entry and the whole download
		// directory of cartoon 2.
		row.findViewById(R.id.collect_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.collect_delete), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(0, list.getCount());
		assertEquals(0, saved().size());
		assertFalse(new File(Configuration.getDownloadLocalDirectory(2)).exists());
		assertEquals(1, new DBHelper(app).getReadPosition(2, 1));
	}

	@Test
	public void aFinishedCartoonReadsOfflinePageByPage() throws Exception {
		TestSupport.device(true);
		openTabs();
		downloaded(2);
		int[] pages = new int[5];
		// Pages 1 to 4 are fetched online and each is reduced to one background pixel, so the
		// offline reader's pages can be matched by colour. Index 0 stays unused.
		for (int n = 1; n <= 4; n++) {
			try (InputStream in = new URL(ApiUrls.getCartoonWorksImageUrl(2, n)).openStream()) {
				pages[n] = spot(BitmapFactory.decodeStream(in));
			}
		}
		// The network is off from here on, so the pages can only come from the downloaded file.
		TestSupport.device(false);
		ListView list = collectionList();
		list.performItemClick(row(list, 0), 0, 0);
		CollectionDetailActivity detail = Robolectric.buildActivity(CollectionDetailActivity.class, TestSupport.nextStarted(tabs, 30000)).setup().get();
		assertNotNull(((ImageView) detail.findViewById(R.id.collectiondetail_cover)).getDrawable());
		detail.findViewById(R.id.read_btn).performClick();
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, TestSupport.nextStarted(detail, 30000)).setup().get();
		ImageSwitcher switcher = (ImageSwitcher) browser.findViewById(R.id.browser_switcher);
		TestSupport.waitFor("page 1", 30000, () -> near(pages[1], shown(switcher)));
		// Each step pairs a swipe distance with the page expected after it: two leftward swipes go
		// to pages 2 and 3, and one rightward swipe goes back to 2.
		for (int[] step : new int[][] { { -200, 2 }, { -200, 3 }, { 200, 2 } }) {
			swipe(switcher.getCurrentView(), step[0]);
			TestSupport.waitFor("page " + step[1], 30000, () -> near(pages[step[1]], shown(switcher)));
		}
	}

	/**
	 * Builds a state-1 (paused) entry with the given byte counts and the real download url for the
	 * id, ready to be written to collection.xml.
	 */
	private static Collection paused(int id, long current, long total) {
		Collection c = new Collection();
		c.id = id;
		c.title = "t" + id;
		c.desc = "d";
		c.uri = ApiUrls.getDownloadUrl(id);
		c.state = 1;
		c.currentLength = current;
		c.totalLength = total;
		return c;
	}

	private void downloaded(int id) {
		download(id);
		// saved().get(0) assumes the cartoon is the first entry in the file. Both the finished
		// state and the icon path are awaited, then two idle seconds let the row's delayed updates
		// run.
		TestSupport.waitFor("the download and its icon", 30000, () -> saved().get(0).state == 3 && saved().get(0).iconLocalPath != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The app and its service start again (the tab activity from the intent LoadingActivity gave); the collection tab is tapped. */
	private void restart() {
		// The old tab activity goes through pause, stop and destroy before a fresh service and tab
		// activity are built from the same intent.
		tabsController.pause().stop().destroy();
		openService();
		tabsController = Robolectric.buildActivity(MainTabActivity.class, mainIntent).setup();
		tabs = tabsController.get();
		tabs.getTabHost().getTabWidget().getChildAt(2).performClick();
	}

	/** A finger swipe over the page: leftwards turns forward, rightwards back. */
	private static void swipe(View view, float dx) {
		// DOWN at x 160, then UP dx further along at time 10, with no move event in between.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
	}

	private static int shown(ImageSwitcher switcher) {
		Drawable d = ((ImageView) switcher.getCurrentView()).getDrawable();
		// Returns 0 while no bitmap is shown. near treats 0 as black, so the waits keep polling
		// unless the page really is black.
		return d instanceof BitmapDrawable ? spot(((BitmapDrawable) d).getBitmap()) : 0;
	}

	/** The colour of a point in the page's background, away from its number. */
	private static int spot(Bitmap b) {
		return b.getPixel(b.getWidth() / 5, b.getHeight() / 5);
	}

	/**
	 * Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each may
	 * differ by at most 12. For example, 0xFF3366CC and 0xFF3A60CC differ by 7 and 6 and are near.
	 */
	private static boolean near(int a, int b) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 12) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Wraps the reflective read so it can be used in a waitFor lambda, which cannot throw the
	 * checked IllegalAccessException.
	 */
	private static boolean get(Field f, Object o) {
		try {
			return f.getBoolean(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Creates the service and gives its binder to bindService, as Android does. */
	private void openService() {
		service = Robolectric.buildService(DownloadService.class).create().get();
		// Registers the created service's binder for the DownloadService component, so a
		// bindService call from the app receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
	}

	private void openTabs() {
		openService();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// LoadingActivity supplies the intent for the tab activity. It is kept in mainIntent so
		// restart can rebuild the tabs from it.
		mainIntent = TestSupport.nextStarted(loading, 30000);
		tabsController = Robolectric.buildActivity(MainTabActivity.class, mainIntent).setup();
		tabs = tabsController.get();
	}

	/** Taps the cartoon in the main list, waits for its cover, taps download and confirms. */
	private AlertDialog download(int id) {
		ListView list = (ListView) tabs.findViewById(R.id.mainlist);
		int pos = 0;
		// Walks the main list until it finds the cartoon with this id, so the id must be in the
		// list.
		while (((Cartoon) list.getItemAtPosition(pos)).id != id) {
			pos++;
		}
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Intent toDetail = TestSupport.nextStarted(tabs, 30000);
		CartoonDetailActivity detail = Robolectric.buildActivity(CartoonDetailActivity.class, toDetail).setup().get();
		ImageView cover = (ImageView) detail.findViewById(R.id.cartoondetail_cover);
		TestSupport.waitFor("the cover", 30000, () -> cover.getDrawable() != null);
		// The latest dialog is remembered before the tap, so the wait can tell when the size
		// question has replaced it.
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.download_btn).performClick();
		TestSupport.waitFor("the size question", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != intro);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The detail activity was built apart from the tabs, so its result is handed back to the
		// tab activity by hand.
		shadowOf((android.app.Activity) tabs).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		return ask;
	}

	private ListView collectionList() {
		// Looks in the current tab's view, so the collection tab must be the one showing.
		return (ListView) tabs.getTabHost().getCurrentView().findViewById(R.id.collection_list);
	}

	private List<Collection> saved() {
		CollectionListHandler handler = new CollectionListHandler();
		// Parses collection.xml afresh on every call, so the result always reflects what has been
		// written so far.
		DuanQuParser.getDuanQuParser().parse(FileStreams.openFileStream(app, "collection.xml"), handler);
		return handler.getCollectionList();
	}

	private static View row(ListView list, int i) {
		// Builds a fresh row view each time, so checks see the adapter's current data rather than
		// a view already on screen.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static byte[] serverBytes(int id) throws Exception {
		// Reads the whole file from the download url. That is the reference copy the saved files
		// are compared with.
		try (InputStream in = new URL(ApiUrls.getDownloadUrl(id)).openStream()) {
			return in.readAllBytes();
		}
	}
}
