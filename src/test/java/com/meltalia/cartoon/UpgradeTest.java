/*
 * Tests UpgradeService and DownloadAppService by starting them with a url on the comic service and
 * driving the main looper until the install activity is started. run() records each distinct
 * notification posted under app_upgrade_notify_id, in order, into seen. It keeps the first one's
 * saved intent in atBegin, so a test can replay it after the download. Checks compare the written
 * apk byte for byte with stubs/data/upgrade.apk, and render the last progress notification's
 * RemoteViews to read its title, percentage and bar. One test also builds AboutActivity and checks
 * its root layout has no children.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private static final String URL = "http://service.example:8087/upgrade.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Filled by run() in posting order; JUnit makes a new instance per test, so it starts empty
	 * each time.
	 */
	private final List<Notification> seen = new ArrayList<>();
	/**
	 * A copy of the intent behind the first notification seen, used to replay the start notice
	 * after the download.
	 */
	private Intent atBegin;

	@Test
	public void upgradeDownloadsNotifiesAndAsksToInstall() throws Exception {
		TestSupport.device(true);
		Intent start = new Intent(app, UpgradeService.class).putExtra("upgradeurl", URL);
		// Returns the install intent once the service has written the file and stopped itself.
		Intent install = run(Robolectric.buildService(UpgradeService.class).create().get(), start);
		File apk = new File(Environment.getExternalStorageDirectory(), "Meltalia/upgrade.apk");
		assertInstall(apk, install);
		Notification begin = seen.get(0), finish = seen.get(seen.size() - 1);
		assertEquals("开始下载新版本", begin.tickerText.toString());
		// The notice before the last must be the progress view at 100% of the file's length.
		assertProgress(seen.get(seen.size() - 2), "版本升级", apk.length());
		assertEquals("新版本下载完成", finish.tickerText.toString());

		// Replaying the start notice after the download gives a toast and starts no activity.
		new UpgradeReceiver().onReceive(app, atBegin);
		assertEquals("下载尚未完成", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The finished notice's intent opens the installer and leaves no notification behind.
		finish.contentIntent.send();
		TestSupport.idle();
		assertInstall(apk, shadowOf(app).getNextStartedActivity());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void recommendedAppDownloadsUnderCartoonAndEndsWithTheHelpersNotice() throws Exception {
		TestSupport.device(true);
		// RECOMMEND_TITLE is a string resource id, which becomes the first notice's ticker.
		Intent start = new Intent(app, DownloadAppService.class).putExtra("recommendappurl", URL)
				.putExtra("RECOMMEND_TITLE", R.string.notify_upgrade_title);
		Intent install = run(Robolectric.buildService(DownloadAppService.class).create().get(), start);
		// The recommended download is saved under cartoon/, not Meltalia/ as for the upgrade.
		File apk = new File(Environment.getExternalStorageDirectory(), "cartoon/upgrade.apk");
		assertInstall(apk, install);
		assertEquals("版本升级", seen.get(0).tickerText.toString());
		assertProgress(seen.get(seen.size() - 2), "版本升级", apk.length());
		assertEnded(seen.get(seen.size() - 1));
	}

	@Test
	public void withoutAStorageCardTheUpgradeGoesToTheAppsFiles() throws Exception {
		TestSupport.device(true);
		// With the card removed before starting, the upgrade is written to the app's files
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File apk = new File(app.getFilesDir(), "upgrade.apk");
		assertInstall(apk, run(Robolectric.buildService(UpgradeService.class).create().get(), new Intent().putExtra("upgradeurl", URL)));
		seen.get(seen.size() - 1).contentIntent.send();
		TestSupport.idle();
		assertInstall(apk, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aSecondStartWhileDownloadingStartsNoSecondDownload() throws Exception {
		TestSupport.device(true);
		Intent start = new Intent(app, UpgradeService.class).putExtra("upgradeurl", URL);
		Service upgrade = Robolectric.buildService(UpgradeService.class).create().get();
		// The first start begins the download, and run starts the service a second time; only one
		// start notice may follow.
		upgrade.onStartCommand(start, 0, 1);
		assertInstall(new File(Environment.getExternalStorageDirectory(), "Meltalia/upgrade.apk"), run(upgrade, start));
		assertEquals(1, seen.stream().filter(n -> "开始下载新版本".equals(String.valueOf(n.tickerText))).count());
		// Cleared so the second service's notices are counted apart; atBegin is not reset.
		seen.clear();
		start = new Intent(app, DownloadAppService.class).putExtra("recommendappurl", URL).putExtra("RECOMMEND_TITLE", R.string.notify_upgrade_title);
		Service recommended = Robolectric.buildService(DownloadAppService.class).create().get();
		recommended.onStartCommand(start, 0, 1);
		assertInstall(new File(Environment.getExternalStorageDirectory(), "cartoon/upgrade.apk"), run(recommended, start));
		assertEquals(1, seen.stream().filter(n -> "版本升级".equals(String.valueOf(n.tickerText))).count());
	}

	@Test
	public void anUpgradeWhoseFileIsGoneWhenDoneSaysSoAndLeavesNoFinishedNotice() {
		TestSupport.device(true);
		UpgradeService service = Robolectric.buildService(UpgradeService.class).create().get();
		service.onStartCommand(new Intent().putExtra("upgradeurl", URL), 0, 1);
		// Removing the card while the download runs makes the service stop with a failure toast
		// and no notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // the card is taken out during the download
		TestSupport.waitFor("the end", 30000, () -> shadowOf(service).isStoppedBySelf());
		assertEquals(app.getString(R.string.install_fail_content), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(nm).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedRecommendedDownloadLeavesOnlyTheEndedNotice() {
		TestSupport.device(true);
		DownloadAppService service = Robolectric.buildService(DownloadAppService.class).create().get();
		service.onStartCommand(new Intent().putExtra("recommendappurl", URL + ".missing")
				.putExtra("RECOMMEND_TITLE", R.string.notify_upgrade_title), 0, 1);
		// One task is enough for the start notice to be posted before the failure replaces it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Notification begin = shadowOf(nm).getNotification(R.string.app_upgrade_notify_id);
		assertEquals("版本升级", begin.tickerText.toString());
		TestSupport.waitFor("the failure", 30000, () -> shadowOf(service).isStoppedBySelf());
		// Only the ended notice remains, and no installer is opened.
		assertEquals(1, shadowOf(nm).size());
		assertEnded(shadowOf(nm).getNotification(R.string.app_upgrade_notify_id));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aboutScreenShowsWithoutAnAd() {
		// Paused after setup; the about root layout must have no children.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().pause().get();
		LinearLayout root = (LinearLayout) about.findViewById(R.id.about_root_layout);
		assertEquals(R.id.about_root, ((View) about.findViewById(R.id.title_bg).getParent()).getId());
		assertEquals(0, root.getChildCount());
	}

	/** Starts the service, then runs the main looper one task at a time, noting each new notification, until an activity is started. */
	private Intent run(Service service, Intent start) throws InterruptedException {
		service.onStartCommand(start, 0, 1);
		long end = System.currentTimeMillis() + 30000;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) == null) {
			// Fails once 30 s have passed without an activity being started.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
			Notification n = shadowOf(nm).getNotification(R.string.app_upgrade_notify_id);
			// seen.add always returns true here, so atBegin is taken only when the first
			// notification is added.
			if (n != null && !seen.contains(n) && seen.add(n) && seen.size() == 1) {
				atBegin = new Intent(shadowOf(n.contentIntent).getSavedIntent());
			}
			// Short sleeps give the background download time between looper tasks.
			Thread.sleep(5);
		}
		// The service must have called stopSelf by the time the installer is started.
		assertTrue(shadowOf(service).isStoppedBySelf());
		return started;
	}

	private static void assertInstall(File apk, Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Only the data uri's path is compared, so the scheme is not checked.
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/upgrade.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	/** The helper's notice: the download has ended, not that it finished. */
	private static void assertEnded(Notification n) {
		// Both the ticker and the notification text must carry the same ended message.
		assertEquals("下载结束", n.tickerText.toString());
		assertEquals("下载结束", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private void assertProgress(Notification n, String title, long length) {
		// Inflates the notification's RemoteViews without a parent so its views can be read.
		View v = n.contentView.apply(app, null);
		assertEquals(title, ((TextView) v.findViewById(R.id.upgrade_title)).getText().toString());
		assertEquals("100%", ((TextView) v.findViewById(R.id.upgrade_progressdesc)).getText().toString());
		ProgressBar bar = (ProgressBar) v.findViewById(R.id.upgrade_progress);
		// Max and progress both equal the file length, which is what a bar at 100% shows.
		assertEquals(length, bar.getMax());
		assertEquals(length, bar.getProgress());
	}
}
