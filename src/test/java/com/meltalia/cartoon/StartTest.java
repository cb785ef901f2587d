/*
 * Runs LoadingActivity under Robolectric through three ways of starting: online over Wi-Fi, on a
 * mobile WAP gateway whose version answer is newer, and offline. Each test first sets the device
 * state through TestSupport and then builds the activity. It then polls the main looper until the
 * activity starts MainTabActivity or UpgradeService, and checks the extras handed over: network
 * type, total count and the serialized cartoon list. pictureWidth tells the server's loading
 * picture from the bundled default by bitmap width. versionDialog waits for an update dialog that
 * is a different object from the one it is given.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.meltalia.data.Cartoon;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void onlineStartShowsTheLoadingPictureThenOpensTheTabsWithPageOne() {
		TestSupport.device(true);
		// The clock starts before the activity is built, so the check below shows the tabs were
		// started no sooner than 2000 ms after launch.
		long start = System.currentTimeMillis();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The page list is fetched off the main thread, so nextStarted idles the main looper every
		// 20 ms until an activity intent appears, giving up after 30 s.
		Intent main = TestSupport.nextStarted(loading, 30000);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(240, pictureWidth(loading)); // the server's loading.png
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		// netType 1 is what the online path hands over; the offline test below expects 0.
		assertEquals(1, main.getIntExtra("netType", -1));
		assertEquals(3, main.getIntExtra("totalCount", -1));
		List<Cartoon> cartoons = (List<Cartoon>) main.getSerializableExtra("cartoonList");
		assertEquals(3, cartoons.size());
		assertEquals("小猫历险记", cartoons.get(0).title);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // 1.0 = ours: nothing asked
	}

	/** A network whose service has no loading picture (flag 0) and a version 2.0. */
	@Test
	@Config(shadows = TestSupport.ApnProxy.class)
	public void aNewerVersionAsksBeforeLoading() throws Exception {
		// The gateway answers any url containing "cartoonLoadPicture" with flag 0 and any url
		// containing "cartoonsVersion" with version 2.0, and forwards every other request, so the
		// three-cartoon list still comes from the comic service.
		String url = "http://service.example/upgrade.apk";
		TestSupport.wap("cartoonLoadPicture", "<loading><flag>0</flag></loading>", "cartoonsVersion",
				"<version><number>2.0</number><desc>2.0 is out</desc><url>" + url + "</url></version>");
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// With flag 0 the image keeps the bundled default_loading_icon, recognised by its decoded
		// width.
		assertEquals(BitmapFactory.decodeResource(loading.getResources(), R.drawable.default_loading_icon).getWidth(),
				pictureWidth(loading));
		// Passing null makes the first dialog that appears count.
		AlertDialog asked = versionDialog(null);
		// In this dialog the negative button means update: it must start UpgradeService with the
		// gateway's url and finish the loading screen.
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // update
		Intent upgrade = TestSupport.nextService(loading, 1000);
		assertEquals(UpgradeService.class.getName(), upgrade.getComponent().getClassName());
		assertEquals(url, upgrade.getStringExtra("upgradeurl"));
		assertTrue(loading.isFinishing());

		// The second launch gets the same 2.0 answer, so the dialog appears again. Passing the
		// earlier dialog makes versionDialog wait for the new one instead of returning the stale
		// one at once.
		loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		versionDialog(asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // not now
		Intent main = TestSupport.nextStarted(loading, 30000);
		assertEquals(3, ((List<Cartoon>) main.getSerializableExtra("cartoonList")).size());

		// The third launch must wait for a dialog other than the second one, so the latest is
		// captured before building the activity.
		asked = ShadowAlertDialog.getLatestAlertDialog();
		loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		versionDialog(asked).cancel(); // back: not now either
		assertEquals(3, ((List<Cartoon>) TestSupport.nextStarted(loading, 30000).getSerializableExtra("cartoonList")).size());
	}

	@Test
	public void offlineStartOpensTheTabsWithTheBundledCartoons() throws Exception {
		TestSupport.device(false);
		// The loop recreates both files before each launch, so the check after building reads only
		// what that launch did. The first start deletes them and the second leaves them.
		File download = new File(Environment.getExternalStorageDirectory(), "Meltalia/1/content.dat");
		File collection = new File(RuntimeEnvironment.getApplication().getFilesDir(), "collection.xml");
		Intent main = null;
		for (int launch = 1; launch <= 2; launch++) {
			download.getParentFile().mkdirs();
			download.createNewFile();
			collection.createNewFile();
			LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			assertEquals(launch == 2, download.exists() && collection.exists()); // only the first clears
			main = TestSupport.nextStarted(loading, 15000);
		}
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("netType", -1));
		List<Cartoon> cartoons = (List<Cartoon>) main.getSerializableExtra("cartoonList");
		assertEquals(3, cartoons.size());
		// the bundled 90 px icons come scaled to cartoonworksicon's width
		assertEquals(60, BitmapFactory.decodeByteArray(cartoons.get(2).icon, 0, cartoons.get(2).icon.length).getWidth());

		// The tabs are built from the very intent LoadingActivity sent, and idling lets the works
		// adapter fill its rows before the first row is read.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		TestSupport.idle();
		ListView list = (ListView) tabs.findViewById(R.id.mainlist);
		assertEquals(cartoons.get(0).title, ((Cartoon) list.getItemAtPosition(0)).title);
	}

	/**
	 * Assumes the loading image holds a BitmapDrawable; its width is what tells the 240 px server
	 * picture from the default.
	 */
	private static int pictureWidth(LoadingActivity loading) {
		return ((BitmapDrawable) ((ImageView) loading.findViewById(R.id.loadingImage)).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Fails after 30 s if no new dialog shows, and checks the message carries the version's desc
	 * text.
	 */
	private static AlertDialog versionDialog(AlertDialog before) {
		TestSupport.waitFor("the update dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2.0 is out", shadowOf(dialog).getMessage());
		return dialog;
	}
}
