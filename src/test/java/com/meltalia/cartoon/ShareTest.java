/*
 * Drives the sharing and account flows end to end inside Robolectric. It opens BrowserActivity on
 * a page, taps through its share dialog and follows each started intent into LoginWeiboActivity,
 * WeiboSendActivity, RenrenSendActivity or UserManageActivity, starting the next screen with the
 * intent the previous one fired. Results are read from Robolectric shadows (toasts, dialogs, SMS,
 * drawables), from the account table, and from static fields that WeiboClient and AsyncRenren set
 * on each post. Registration tests point ApiUrls at local HttpServer instances by swapping its
 * static baseUrl and always restore it afterwards.
 */
package com.meltalia.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.meltalia.application.Configuration;
import com.meltalia.data.Cartoon;
import com.meltalia.db.AccountStore;
import com.meltalia.download.ApiUrls;
import com.renren.api.connect.android.AsyncRenren;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.view.DefaultRenrenSessionListener;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import server.ComicServer;
import weibo.WeiboClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	/** BrowserActivity started as read-online does, showing its first page. */
	private static BrowserActivity browser(int id, int origin) {
		// The page loads asynchronously, so the helper waits until the pager reports a current
		// page before handing the activity over. The tall-page test uses origin 1 together with a
		// local book file.
		Intent intent = new Intent().putExtra("title", "小猫历险记").putExtra("author", "林小画").putExtra("id", id)
				.putExtra("maxindex", 3).putExtra("labelorigin", 2).putExtra("origin", origin).putExtra("position", 1);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		TestSupport.waitFor("the page", 30000, () -> browser.pager.getCurrentPage() != null);
		return browser;
	}

	/** Taps the page, then the share button, then the share target of the share_list dialog. */
	private static void share(BrowserActivity browser, int target) {
		View page = browser.findViewById(R.id.browser_switcher);
		// A down and up at the same point count as a tap, which shows the controls. The assertion
		// on the button's parent checks that the toolbar is visible before the button is pressed.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
		View button = browser.findViewById(R.id.shareToSina);
		assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
		// The share button is sent only an ACTION_UP. In these tests, item 0 of the dialog leads
		// to Weibo and item 1 to Renren.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(target);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// A wrong target fails here, before any activity of the expected class is built from the
		// intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String column(String name) {
		AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
		// Reads the first row of the account table as a string, so flags come back as "0" or "1".
		Cursor c = store.getReadableDatabase().rawQuery("SELECT " + name + " FROM account", null);
		c.moveToFirst();
		String value = c.getString(0);
		store.close();
		return value;
	}

	private static int resId(Drawable d) {
		// Robolectric's drawable shadow records the resource it was built from, so checkbox images
		// can be compared against R.drawable ids.
		return shadowOf(d).getCreatedFromResId();
	}

	/** Presses the positive button of the dialog shown last. */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click runs the work the click posted, so callers can assert on its
		// effects at once.
		TestSupport.idle();
	}

	private static void toast(int res) {
		assertEquals(RuntimeEnvironment.getApplication().getString(res), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingToWeiboLogsInThenOpensTheComposerWithThePage() throws Exception {
		// With no stored account, the first share goes to the login screen and carries the page
		// bytes. The checkbox starts checked, so the first click shows checkbox_bg and login
		// stores rememberflag 0. A click after login writes 1 straight to the table. The second
		// share skips login because an account is now stored.
		TestSupport.device(true);
		byte[] page = Files.readAllBytes(Paths.get("stubs/data/cartoons/1/pages/1.png"));
		BrowserActivity browser = browser(1, 2);
		share(browser, 0);
		Intent toLogin = TestSupport.nextStarted(browser, 30000);
		LoginWeiboActivity login = start(LoginWeiboActivity.class, toLogin);
		assertArrayEquals(page, toLogin.getByteArrayExtra("image"));

		login.loginButton.performClick();
		toast(R.string.weibo_enter_account);
		login.accountInput.setText("reader");
		login.loginButton.performClick();
		toast(R.string.weibo_enter_secret);
		login.rememberCheckbox.performClick();
		assertEquals(R.drawable.checkbox_bg, resId(login.rememberCheckbox.getDrawable()));
		login.secretInput.setText("pw");
		login.loginButton.performClick();
		Intent toSend = TestSupport.nextStarted(login, 30000);
		assertEquals(WeiboSendActivity.class.getName(), toSend.getComponent().getClassName());
		assertArrayEquals(page, toSend.getByteArrayExtra("image"));
		AccountStore store = new AccountStore(login);
		WeiboClient client = new WeiboClient();
		assertEquals(client.requestAccessToken("reader", "pw", "").getToken(), store.getAccessToken());
		assertEquals("reader", store.getAccount());
		assertEquals(client.getCurrentUser().getId(), column("uid"));
		assertEquals("0", column("rememberflag"));
		login.rememberCheckbox.performClick();
		assertEquals(R.drawable.checkbox_down_bg, resId(login.rememberCheckbox.getDrawable()));
		assertEquals("1", column("rememberflag"));

		share(browser, 0);
		assertEquals(WeiboSendActivity.class.getName(), TestSupport.nextStarted(browser, 30000).getComponent().getClassName());
	}

	@Test
	public void registerSendsTheSmsToTheServersNumberOrSaysWhyNot() throws Exception {
		// With the SIM ready, the SMS goes to the asserted number with the register text and a
		// dialog follows. With no SIM there is only a toast. Two failure paths follow: nothing
		// listens on loopback port 9, and a second server has service data with the sms.number
		// lines removed.
		TestSupport.device(true);
		LoginWeiboActivity login = Robolectric.buildActivity(LoginWeiboActivity.class).setup().get();
		TelephonyManager phone = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		register(login);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10690000", sms.getDestinationAddress());
		assertEquals(login.getString(R.string.sms_register), sms.getText());
		assertEquals(login.getString(R.string.register_weibo_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		register(login);
		toast(R.string.simCard);

		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		registerFails(login, "http://127.0.0.1:9"); // the number service does not answer
		// the service's data has no sms.number
		File data = Files.createTempDirectory("nosms").toFile();
		List<String> props = new ArrayList<>(Files.readAllLines(Paths.get("stubs/data/service.properties")));
		props.removeIf(line -> line.startsWith("sms.number"));
		Files.write(new File(data, "service.properties").toPath(), props);
		// Port 0 lets the system choose a free port, which is read back to build the base URL.
		HttpServer noNumber = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noNumber.createContext("/", new ComicServer(data));
		noNumber.start();
		try {
			registerFails(login, "http://127.0.0.1:" + noNumber.getAddress().getPort());
		} finally {
			noNumber.stop(0);
		}
	}

	/** Register with the number asked of baseUrl: the get-number-failed dialog shows and no SMS is sent. */
	private static void registerFails(LoginWeiboActivity login, String baseUrl) throws Exception {
		// baseUrl is a private static field, so it is replaced by reflection and restored in
		// finally even if register throws; later tests then see the original URL. The last SMS is
		// cleared first so the final null check proves this attempt sent nothing.
		Field base = ApiUrls.class.getDeclaredField("baseUrl");
		base.setAccessible(true);
		Object url = base.get(null);
		base.set(null, baseUrl);
		try {
			shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
			register(login);
		} finally {
			base.set(null, url);
		}
		assertEquals(login.getString(R.string.get_sina_phonenumber_fail_content), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	/** Register and confirm, then wait for the answer: a toast or a dialog. */
	private static void register(LoginWeiboActivity login) {
		login.registerButton.performClick();
		// The confirm dialog and the toast count are taken before OK is pressed, because the
		// answer arrives asynchronously as either a newer dialog or one more toast.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		int toasts = ShadowToast.shownToastCount();
		ok();
		TestSupport.waitFor("the answer", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm || ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void registerAsksForTheNumberOffTheUiThread() throws Exception {
		TestSupport.device(true);
		LoginWeiboActivity login = Robolectric.buildActivity(LoginWeiboActivity.class).setup().get();
		shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		CountDownLatch answer = new CountDownLatch(1);
		ComicServer comics = new ComicServer(new File("stubs/data"));
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			comics.handle(ex);
		});
		slow.start();
		Field base = ApiUrls.class.getDeclaredField("baseUrl");
		base.setAccessible(true);
		Object url = base.get(null);
		base.set(null, "http://127.0.0.1:" + slow.getAddress().getPort());
		try {
			login.registerButton.performClick();
			ok();
			assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()); // the tap did not wait for the server
			answer.countDown();
			TestSupport.waitFor("the sms", 30000, () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		} finally {
			base.set(null, url);
			slow.stop(0);
		}
	}

	private static byte[] png(int width, int height) {
		// Builds a solid red image of the given size as PNG bytes, so share paths can be fed
		// images of a known shape.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void weiboComposerCountsClearsRefusesTooLongAndPostsWithTheImage() throws Exception {
		TestSupport.device(true);
		AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
		store.saveAccount("t", "s", "reader", "pw", 1, "7");
		store.close();
		byte[] image = png(240, 320);
		WeiboSendActivity send = Robolectric.buildActivity(WeiboSendActivity.class, new Intent()
				.putExtra("image", image).putExtra("imageUri", "http://service.example/cartoon_new/cartoonfile//1/2.jpg")
				.putExtra("author", "林小画")).setup().get();
		EditText text = send.contentEdit;
		assertEquals("@林小画", text.getText().toString());
		assertEquals("136" + send.getString(R.string.weibo_send_word), send.countText.getText().toString());
		assertEquals("reader", send.titleText.getText().toString());

		send.deleteLayout.performClick();
		ok();
		assertEquals("", text.getText().toString());
		assertEquals("140" + send.getString(R.string.weibo_send_word), send.countText.getText().toString());

		WeiboClient.lastStatus = null;
		// 141 characters, one over the 140 limit, are refused with a toast and nothing is posted.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		send.sendButton.performClick();
		toast(R.string.weibo_beyond_the_word_limit);
		assertNull(WeiboClient.lastStatus);

		text.setText("好看");
		send.sendButton.performClick();
		TestSupport.waitFor("the post", 30000, send::isFinishing);
		assertEquals("好看", WeiboClient.lastStatus);
		// The image file name is the last segment of the imageUri extra.
		assertEquals("2.jpg", WeiboClient.lastImage.getName());
		toast(R.string.weibo_send_success);

		// Without extras the composer posts default text built from duanqu_manmankan and sends no
		// image.
		send = Robolectric.buildActivity(WeiboSendActivity.class).setup().get(); // no page: text only
		send.sendButton.performClick();
		TestSupport.waitFor("the post", 30000, send::isFinishing);
		assertEquals("@" + send.getString(R.string.duanqu_manmankan), WeiboClient.lastStatus);
		assertNull(WeiboClient.lastImage);
	}

	@Test
	public void sharingToRenrenSignsInComposesUnderTheUsersNameAndUploads() throws Exception {
		TestSupport.device(true);
		byte[] page = Files.readAllBytes(Paths.get("stubs/data/cartoons/1/pages/1.png"));
		BrowserActivity browser = browser(1, 2);
		share(browser, 1);
		Intent compose = TestSupport.nextStarted(browser, 30000);
		assertEquals(1, compose.getIntExtra("enterFlag", 0));
		WeiboSendActivity send = start(WeiboSendActivity.class, compose);
		assertEquals(AsyncRenren.userName, send.titleText.getText().toString());
		assertEquals("——小猫历险记", send.contentEdit.getText().toString());
		send.sendButton.performClick();
		TestSupport.waitFor("the upload", 30000, send::isFinishing);
		assertArrayEquals(page, AsyncRenren.lastPhoto);
		assertEquals("——小猫历险记", AsyncRenren.lastCaption);
		toast(R.string.renren_share_success);

		share(browser, 1); // signed in now
		assertEquals(1, TestSupport.nextStarted(browser, 30000).getIntExtra("enterFlag", 0));
	}

	@Test
	public void sharingToRenrenAfterSwipingBackFromTheFirstPageSharesThatPage() throws Exception {
		TestSupport.device(true);
		byte[] page = Files.readAllBytes(Paths.get("stubs/data/cartoons/1/pages/1.png"));
		BrowserActivity browser = browser(1, 2);
		View switcher = browser.findViewById(R.id.browser_switcher);
		switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		// The up event lands 150 pixels right of the down, a swipe back from page 1. It only shows
		// the first_page toast, and sharing afterwards still sends page 1.
		switcher.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 50, 0));
		toast(R.string.first_page);
		share(browser, 1);
		assertArrayEquals(page, TestSupport.nextStarted(browser, 30000).getByteArrayExtra("image"));
	}

	@Test
	public void aFailedRenrenUploadLeavesTheComposerOpenWithoutSuccess() {
		TestSupport.device(true);
		Renren session = new Renren("", RuntimeEnvironment.getApplication());
		// Authorizing with a null activity and the default listener signs a session in; logging
		// out before the tap makes the upload fail.
		session.authorize((Activity) null, new DefaultRenrenSessionListener());
		WeiboSendActivity send = Robolectric.buildActivity(WeiboSendActivity.class,
				new Intent().putExtra("enterFlag", 1).putExtra("image", png(60, 80))).setup().get();
		session.logout(send); // signed out before the upload: Renren refuses it
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		send.sendButton.performClick();
		TestSupport.waitFor("the error", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertFalse(send.isFinishing());
		// Failure shows a new dialog, keeps the composer open and shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageThreeTimesAsTallAsWideIsNotSharedToRenren() throws Exception {
		TestSupport.device(false);
		byte[] tall = png(100, 300);
		File book = new File(Configuration.getDownloadLocalPath(9));
		book.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(book)) {
			// The book file is a 4-byte little-endian length followed by the PNG. Only the low two
			// bytes are written, so this layout holds for images shorter than 65536 bytes.
			out.write(new byte[] { (byte) tall.length, (byte) (tall.length >> 8), 0, 0 });
			out.write(tall);
		}
		BrowserActivity browser = browser(9, 1);
		// A 100x300 page, three times as tall as wide, gets the size-limit toast and no activity
		// is started.
		share(browser, 1);
		assertEquals("图片长宽超过限制，无法上传", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void accountsScreenBindsWeiboAndSignsRenrenInAndOut() throws Exception {
		TestSupport.device(true);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("cartoonList", new ArrayList<Cartoon>())).setup().get();
		// Menu item 1 opens the accounts screen. Checking the unbound Weibo box asks for
		// confirmation and then goes to login.
		shadowOf((Activity) tabs).clickMenuItem(1);
		UserManageActivity users = start(UserManageActivity.class, TestSupport.nextStarted(tabs, 30000));
		users.weiboCheckBox.performClick();
		ok();
		LoginWeiboActivity login = start(LoginWeiboActivity.class, TestSupport.nextStarted(users, 30000));
		login.accountInput.setText("reader");
		login.secretInput.setText("pw");
		login.loginButton.performClick();
		TestSupport.nextStarted(login, 30000);

		users = start(UserManageActivity.class, new Intent(tabs, UserManageActivity.class));
		assertEquals("reader", users.weiboUserText.getText().toString());
		// Unchecking unbinds Weibo: the name clears, the box turns off, and a share now goes to
		// the login screen. Checking again restores the stored name without a new login.
		users.weiboCheckBox.performClick();
		assertEquals("", users.weiboUserText.getText().toString());
		assertEquals(R.drawable.checkbox_bg, resId(users.weiboCheckBox.getButtonDrawable()));
		BrowserActivity browser = browser(1, 2);
		share(browser, 0);
		assertEquals(LoginWeiboActivity.class.getName(), TestSupport.nextStarted(browser, 30000).getComponent().getClassName());
		users.weiboCheckBox.performClick();
		assertEquals("reader", users.weiboUserText.getText().toString());
		assertEquals(R.drawable.checkbox_down_bg, resId(users.weiboCheckBox.getButtonDrawable()));

		// The Renren box signs in at once with a toast, and a fresh accounts screen still shows
		// the user. Clicking it again signs out and clears the name.
		users.renrenCheckBox.performClick();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(AsyncRenren.userName, users.renrenUserText.getText().toString());
		assertEquals(R.drawable.checkbox_down_bg, resId(users.renrenCheckBox.getButtonDrawable()));
		users = start(UserManageActivity.class, new Intent(tabs, UserManageActivity.class));
		assertEquals(AsyncRenren.userName, users.renrenUserText.getText().toString());
		users.renrenCheckBox.performClick();
		assertEquals("退出登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", users.renrenUserText.getText().toString());
		assertEquals(R.drawable.checkbox_bg, resId(users.renrenCheckBox.getButtonDrawable()));
	}

	@Test
	public void renrenSendActivityUploadsTheIntentsImage() {
		TestSupport.device(true);
		byte[] image = png(60, 80);
		RenrenSendActivity send = Robolectric.buildActivity(RenrenSendActivity.class, new Intent().putExtra("image", image)).setup().get();
		// The session is authorized after the activity is set up, so the upload button finds a
		// signed-in session. It sends the intent's bytes under a fixed photo name.
		new Renren("", send).authorize(send, new DefaultRenrenSessionListener());
		send.uploadButton.performClick();
		assertArrayEquals(image, AsyncRenren.lastPhoto);
		assertEquals("图片名称.png", AsyncRenren.lastPhotoName);
	}
}
