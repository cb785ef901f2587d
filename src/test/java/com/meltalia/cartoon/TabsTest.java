/*
 * Exercises MainTabActivity's tabs under Robolectric: the works list with its retry dialog, paging
 * and row clicks, and the cartoonists list with an embedded WebView that the back key walks and
 * closes. It also covers the about and menu actions, the exit question and a quiet teardown. Most
 * tests get the tabs by running LoadingActivity to the intent it starts (tabs()); others build
 * them from a hand-made intent (show()). Both idle the main looper so rows exist before checks.
 * The helpers turn actions into events and read the results: drag sends a touch gesture, back
 * sends the back key and dialog finds a showing AlertDialog by title. icon returns 0 while a row's
 * image is empty, so waits can poll for images arriving.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltalia.data.Cartoon;
import com.meltalia.data.Cartoonist;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * Shared by the helpers to build intents, resolve string ids and read the broadcasts sent.
	 */
	private static final Application APP = RuntimeEnvironment.getApplication();

	@Test
	public void worksTabRetriesThenPagesAndOpensACartoon() {
		TestSupport.device(true);
		// what LoadingActivity sends when page 1 could not be fetched
		MainTabActivity tabs = show(new Intent(APP, MainTabActivity.class).putExtra("netType", 1));
		// The positive button of the load_prompt dialog asks the activity to fetch page 1 again.
		click(dialog(R.string.load_prompt), DialogInterface.BUTTON_POSITIVE); // retry
		ListView list = (ListView) tabs.findViewById(R.id.mainlist);
		// Expected icon width is the resource's width scaled by 123/144, multiplied before the
		// integer division. A 144 px image gives 123 and a 72 px one gives 61.
		int iconWidth = BitmapFactory.decodeResource(tabs.getResources(), R.drawable.mainitemicon).getWidth() * 123 / 144;
		// Four children are three cartoon rows plus the footer row. The wait ends only when the
		// third row's icon has its downloaded, scaled width.
		TestSupport.waitFor("3 rows with icons", 30000, () -> list.getChildCount() == 4 && icon(list.getChildAt(2), R.id.mainitem_icon) == iconWidth);
		View row = list.getChildAt(1);
		assertEquals("机器人阿乐", text(row, R.id.mainitem_title));
		String desc = text(row, R.id.mainitem_desc);
		assertEquals("阿乐是一个会做饭的机器人，可是它做的每一道菜都和菜谱上的不一样，于是厨房里每天都...", desc);

		drag(list); // past the last row: all 3 of 3 are there
		// Once all rows of the total count are shown, no footer is left.
		assertEquals(0, list.getFooterViewsCount());
		// The second row is position 1 with id 1, and it should map to the cartoon whose id is 2.
		list.performItemClick(row, 1, 1);
		Intent detail = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(CartoonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("id", 0));
		assertEquals("机器人阿乐", detail.getStringExtra("title"));
		assertEquals(desc, detail.getStringExtra("desc"));
		assertEquals("http://service.example:8087/cartoons/2/icon.png", detail.getStringExtra("icon-uri"));
		assertEquals("王大笔", detail.getStringExtra("author"));
	}

	@Test
	@Config(shadows = TestSupport.ApnProxy.class)
	public void pagingOnFromTheBundledListAsksForPageTwoThenThree() throws Exception {
		// Each page holds one cartoon, 12 for page two and 13 for page three, and each says three
		// in all.
		TestSupport.wap("pageNo=2", page(12), "pageNo=3", page(13));
		Cartoon bundled = new Cartoon();
		bundled.id = 1;
		bundled.title = "t1";
		ArrayList<Cartoon> list = new ArrayList<Cartoon>();
		list.add(bundled);
		// One bundled cartoon out of a total of 3 leaves two pages to fetch, one per drag.
		MainTabActivity tabs = show(new Intent(APP, MainTabActivity.class).putExtra("netType", 0).putExtra("cartoonList", list).putExtra("totalCount", 3));
		ListView works = (ListView) tabs.findViewById(R.id.mainlist);
		for (int rows = 2; rows <= 3; rows++) {
			drag(works);
			// The lambda needs an effectively final copy of the loop counter.
			int n = rows;
			TestSupport.waitFor("page " + rows, 30000, () -> works.getAdapter().getCount() == n + 1);
		}
		// Position 2 holding id 13 shows page three was appended after page two.
		assertEquals(13, ((Cartoon) works.getItemAtPosition(2)).id);
	}

	/** A page of the works list holding one cartoon, of three in all. */
	private static String page(int id) {
		return "<cartoons><total-count>3</total-count><cartoon><id>" + id + "</id><title>t" + id
				+ "</title><icon-uri>http://service.example:8087/cartoons/1/icon.png</icon-uri><desc>d</desc></cartoon></cartoons>";
	}

	@Test
	public void cartoonistsTabOpensAPageThatBackWalksAndCloses() {
		TestSupport.device(true);
		MainTabActivity tabs = tabs();
		// Tab 1 is the cartoonists tab, and its widget is kept to click it again later.
		View tab = tabs.getTabWidget().getChildAt(1);
		tab.performClick();
		ListView list = (ListView) tabs.findViewById(R.id.cartoonist_list);
		// Three children are two cartoonists plus the footer, and the second avatar must have
		// loaded at 64 px.
		TestSupport.waitFor("2 cartoonists with avatars", 30000, () -> list.getChildCount() == 3 && icon(list.getChildAt(1), R.id.cartoonist_item_icon) == 64);
		assertEquals("林小画", text(list.getChildAt(0), R.id.cartoonist_item_title));
		drag(list);
		assertEquals(0, list.getFooterViewsCount());

		String page = "http://service.example:8087/cartoonist/1.html";
		WebView web = open(tabs, list);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		ShadowWebView browser = shadowOf(web);
		browser.pushEntryToHistory(page); // loaded, then a link followed
		browser.pushEntryToHistory("http://service.example:8087/cartoonist/2.html");
		// With a history behind it, back steps the WebView to the earlier page and keeps it shown.
		back(tabs);
		assertEquals(page, web.getUrl());
		assertTrue(web.isShown());
		// With no history left, back hides the WebView and shows the list again.
		back(tabs);
		assertFalse(web.isShown());
		assertTrue(list.isShown());

		web = open(tabs, list);
		// Clicking the already selected tab while a page is open also returns to the list.
		tab.performClick();
		assertFalse(web.isShown());
		assertTrue(list.isShown());
	}

	@Test
	public void eachListKeepsAFooterRowOfItsOwn() {
		TestSupport.device(true);
		MainTabActivity tabs = tabs();
		ListView works = (ListView) tabs.findViewById(R.id.mainlist);
		tabs.getTabWidget().getChildAt(1).performClick();
		ListView artists = (ListView) tabs.findViewById(R.id.cartoonist_list);
		TestSupport.waitFor("2 cartoonists", 30000, () -> artists.getChildCount() == 3);
		tabs.getTabWidget().getChildAt(0).performClick();
		// Switching tabs does not re-lay out the works list, so a layout is requested and run
		// before its children are read.
		works.requestLayout();
		TestSupport.idle();
		assertSame(works, works.getChildAt(3).getParent());
		assertSame(artists, artists.getChildAt(2).getParent());
	}

	@Test
	@Config(shadows = TestSupport.ApnProxy.class)
	public void onAWapNetworkACartoonistOpensTheWapPage() throws Exception {
		// With no answers given, the gateway forwards every request to the comic service.
		TestSupport.wap();
		MainTabActivity tabs = tabs();
		tabs.getTabWidget().getChildAt(1).performClick();
		ListView list = (ListView) tabs.findViewById(R.id.cartoonist_list);
		TestSupport.waitFor("cartoonists", 30000, () -> list.getChildCount() == 3);
		// On the mobile gateway the cartoonist page url gains a wap=1 query.
		assertEquals("http://service.example:8087/cartoonist/1.html?wap=1", shadowOf(open(tabs, list)).getLastLoadedUrl());
	}

	@Test
	public void cartoonistsTabOfflineShowsTheBundledList() {
		TestSupport.device(false);
		MainTabActivity tabs = tabs();
		tabs.getTabWidget().getChildAt(1).performClick();
		// Offline, opening the tab shows the no-network toast and falls back to bundled entries.
		assertEquals(tabs.getString(R.string.net_msg_nonet), ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) tabs.findViewById(R.id.cartoonist_list);
		TestSupport.idle();
		assertEquals(4, list.getChildCount());
		assertEquals("林小木", text(list.getChildAt(0), R.id.cartoonist_item_title));
		// A nonzero width means the bundled avatar was set on the third row.
		assertTrue(icon(list.getChildAt(2), R.id.cartoonist_item_icon) > 0);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aboutTabOpensTheFeedbackPage() {
		TestSupport.device(false);
		MainTabActivity tabs = tabs();
		tabs.getTabWidget().getChildAt(3).performClick();
		// The about tab is index 3, and its link button opens the feedback page through
		// ACTION_VIEW.
		tabs.findViewById(R.id.linkBtn).performClick();
		Intent feedback = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals("http://feedback.example/feedback/", feedback.getDataString());
		assertNotNull(tabs.exchangeWidget);
		assertTrue(ShadowLog.getLogsForTag("exchange").isEmpty()); // the ad stand-in reported no error
	}

	@Test
	public void menuOpensAccountsAndTheIntroductionWithAShortcut() {
		TestSupport.device(false);
		MainTabActivity tabs = tabs();
		dialog(R.string.introduction_title).dismiss(); // by itself on the first start
		// Menu item 1 opens account management. Item 2 reopens the introduction, whose positive
		// button leads to a shortcut dialog.
		shadowOf((Activity) tabs).clickMenuItem(1);
		assertEquals(UserManageActivity.class.getName(), shadowOf((Activity) tabs).getNextStartedActivity().getComponent().getClassName());
		shadowOf((Activity) tabs).clickMenuItem(2);
		click(dialog(R.string.introduction_title), DialogInterface.BUTTON_POSITIVE);
		click(dialog("创建快捷方式"), DialogInterface.BUTTON_POSITIVE);
		List<Intent> sent = shadowOf(APP).getBroadcastIntents();
		// The shortcut broadcast is the last one sent, and its EXTRA_SHORTCUT_INTENT must point
		// back at the tabs.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainTabActivity.class.getName(), target.getComponent().getClassName());

		int shown = ShadowDialog.getShownDialogs().size();
		show(tabs.getIntent()); // a later start
		// A later start shows no dialog, so the count of shown dialogs stays the same.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backOnTheTabsAsksBeforeExiting() {
		TestSupport.device(false);
		MainTabActivity tabs = tabs();
		back(tabs);
		// The negative button of the exit dialog keeps the tabs open.
		click(dialog(R.string.exit_title), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void tabsThatNeverDownloadedCloseQuietly() {
		TestSupport.device(false);
		Intent main = TestSupport.nextStarted(Robolectric.buildActivity(LoadingActivity.class).setup().get(), 30000);
		shadowOf(APP).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does: nothing was bound
		// Any IllegalArgumentException from unbindService that escapes the pause, stop and destroy
		// steps fails this test.
		Robolectric.buildActivity(MainTabActivity.class, main).setup().pause().stop().destroy();
	}

	/** The tabs as LoadingActivity opens them. */
	private static MainTabActivity tabs() {
		return show(TestSupport.nextStarted(Robolectric.buildActivity(LoadingActivity.class).setup().get(), 30000));
	}

	/**
	 * Idling runs the tasks posted during setup, so lists and dialogs are in place when this
	 * returns.
	 */
	private static MainTabActivity show(Intent main) {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		TestSupport.idle();
		return tabs;
	}

	private static WebView open(MainTabActivity tabs, ListView list) {
		// Clicks the first cartoonist and returns the WebView the tab shows its page in.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return (WebView) tabs.findViewById(R.id.cartoonist_webView);
	}

	/** A finger drawn up the list. */
	private static void drag(View list) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 100, 300 - i * 100, 0));
		}
		TestSupport.idle();
	}

	private static void back(MainTabActivity tabs) {
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
	}

	/**
	 * The title may be a string resource id or literal text. Only dialogs still showing match, the
	 * first match is returned, and none fails with an AssertionError.
	 */
	private static AlertDialog dialog(Object title) {
		String text = title instanceof Integer ? APP.getString((Integer) title) : (String) title;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		throw new AssertionError("no dialog " + text);
	}

	/**
	 * Idles after the click so what the button posts has run.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		TestSupport.idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Assumes a BitmapDrawable, and gives 0 while the image holds nothing.
	 */
	private static int icon(View row, int id) {
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
		return icon == null ? 0 : icon.getBitmap().getWidth();
	}
}
