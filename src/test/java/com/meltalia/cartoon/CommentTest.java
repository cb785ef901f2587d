/*
 * Tests the comment screen reached from the reader. The test opens BrowserActivity for cartoon 3
 * and touches its comment control to start CommentActivity. It then posts a blank comment, an
 * offline comment and two real ones through send, and checks the reloaded list's order, its row
 * fields and the toasts. send tells a sent comment from an unsent one by whether the list's
 * adapter was replaced.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltalia.data.Comment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private CommentActivity activity;
	private ListView list;

	@Test
	public void postedCommentsComeBackNewestFirstButEmptyAndOfflineOnesAreNotSent() {
		TestSupport.device(true);
		Intent reader = new Intent().putExtra("id", 3).putExtra("maxindex", 3).putExtra("origin", 2).putExtra("labelorigin", 2);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, reader).setup().get();
		// The comment control is triggered by dispatching a single ACTION_UP touch event rather
		// than by performClick.
		browser.findViewById(R.id.comment_cartoon).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent intent = TestSupport.nextStarted(browser, 30000);
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(R.id.comment_list);
		TestSupport.waitFor("the comment list", 30000, () -> list.getAdapter() != null);

		// The base-36 nanoTime tag keeps this run's comments apart from those the service already
		// holds. The second text mixes Chinese, spaces and the URL-special characters + & = %.
		String tag = Long.toString(System.nanoTime(), 36);
		String first = "first-" + tag, second = "第二 条 吐槽 " + tag + " a+b&c=d%";
		// Blank text gives the 请输入吐槽内容 toast and no dialog. Offline, the dialog appears and is
		// confirmed, but the list is not reloaded.
		send("   ", false);
		assertEquals("请输入吐槽内容", ShadowToast.getTextOfLatestToast());
		TestSupport.device(false);
		send("offline-" + tag, false);
		TestSupport.device(true);
		send(first, true);
		send(second, true);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(((Comment) list.getItemAtPosition(i)).content, text(row, R.id.comment_content));
			// Each date must read as yyyy-MM-dd HH:mm:ss.
			assertTrue(text(row, R.id.comment_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			shown.add(text(row, R.id.comment_content));
		}
		// Newest comes first: the second comment sits above the first, and the offline one is
		// absent.
		assertTrue(shown.toString(), shown.indexOf(second) >= 0 && shown.indexOf(second) < shown.indexOf(first)
				&& !shown.contains("offline-" + tag));
		assertTrue(text(activity.getWindow().getDecorView(), R.id.comment_number).matches("共\\d+条吐槽"));
		assertEquals("吐槽成功", ShadowToast.getTextOfLatestToast());
	}

	/** Types the text and presses send; confirms when a dialog comes, then waits for the reload when sent. */
	private void send(String text, boolean sent) {
		((EditText) activity.findViewById(R.id.comment_edit)).setText(text);
		// The adapter in place before sending serves as a marker, because a successful send
		// installs a new one.
		ListAdapter before = list.getAdapter();
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.comment_commit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog stays the same exactly when the trimmed text is empty, so blank text
		// must not ask for confirmation.
		assertEquals(text.trim().isEmpty(), dialog == old);
		if (dialog != old) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		if (sent) {
			TestSupport.waitFor("the reloaded list", 30000, () -> list.getAdapter() != before);
		} else {
			TestSupport.idle();
			assertSame(before, list.getAdapter());
		}
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
