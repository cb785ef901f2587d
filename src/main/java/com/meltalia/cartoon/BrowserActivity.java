/*
 * Shows one cartoon's pages full screen in an ImageSwitcher, one page at a time, and lets the
 * reader share the shown page or open its comments. A PageController fetches the pages. Its load
 * callbacks pass through LoadListener as messages to loadHandler, which shows or dismisses a
 * progress dialog and puts the current page on screen; its ready callback redraws through
 * PageChangeListener. switchPage moves the controller forward or back and swaps in the scaled page
 * with a slide animation. The last-read page is read from the database in onCreate and written
 * back when Back is pressed.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.analytics.agent.StatsAgent;
import com.meltalia.application.UserTask;
import com.meltalia.db.AccountStore;
import com.meltalia.db.DBHelper;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.BitmapScaler;
import com.meltalia.download.NetworkUtils;
import com.meltalia.download.ProgressDialogs;
import com.meltalia.pages.NetworkPageSource;
import com.meltalia.pages.PageController;
import com.meltalia.pages.PageListener;
import com.meltalia.pages.PageSource;
import com.meltalia.pages.ReadyListener;

import java.io.ByteArrayInputStream;

public class BrowserActivity extends Activity
{
	/**
	 * Taken from the "id" extra. It keys the page controller, the read-position rows, the comment
	 * screen and the share image URL.
	 */
	int cartoonId;
	/** 数据源漫画的作者名*/
	String author;
	/** 漫画标题*/
	String title;
	/** 数据源ID*/
	private int origin;
	/** 分类数据源，用于保存阅读历史*/
	private int labelOrigin;
	/** 漫画的总页码*/
	private int maxIndex;
	/**
	 * Holds the page bytes. getCurrentPage is the page on screen; getPendingPage is the fallback
	 * the share and rotation paths use when that is still null.
	 */
	PageController pager;
	private LoadListener loadListener;

	private ImageSwitcher imageSwitcher;
	private BrowserViewFactory viewFactory;
	private ProgressDialog loadingDialog;

	/**
	 * 1-based page number; the value read from the database replaces it before the first goToPage.
	 */
	private int    position   = 1;
	private Animation slideIn         = null;
    private Animation slideOut        = null;
    private Animation slideInReverse  = null;
    private Animation slideOutReverse = null;

	/**
	 * Last decoded page. loadCurrentImage also writes it as a side effect, besides returning it.
	 */
	private Drawable currentImage = null;
	/**
	 * Assigned by BrowserViewFactory.makeView, so it holds the most recently made switcher child.
	 */
	private BrowserView browserView;
	
	//share to Renren
	private String apiKey = "YOUR_RENREN_API_KEY";
	/**
	 * 0 for the Weibo share choice and 1 for Renren. It is sent as the "enterFlag" extra on the
	 * Renren paths.
	 */
	int enterFlag;
	private ImageView shareView;
	private ImageView commentView;
	ProgressDialog renrenProgress;
	LinearLayout shareMenu;
	private ImageView transparentView;
	/**
	 * Receives the Renren session and authorization events that RenrenShareListener does not
	 * handle itself.
	 */
	com.renren.api.connect.android.view.RenrenSessionListener renrenView = 
        new com.renren.api.connect.android.view.DefaultRenrenSessionListener();
	/**
	 * Left null when apiKey is null, because the dialog branch in onCreate skips creating it.
	 */
	com.renren.api.connect.android.Renren renrenConnect;
	
	/** 接收另一个圖片浏览界面返回的图片index*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 returns with result 100 and a "position" extra (default 1) to jump to.
		// Request 1 is a Renren authorization result and request 3 another Renren result. Request
		// 2 is ignored; every other request goes to super.
		if (requestCode == 100 && resultCode == 100) {
			position = data.getIntExtra("position", 1);
			pager.goToPage(position);
		} else if (requestCode == 1) {
			renrenConnect.authorizeCallback(requestCode, resultCode, data);
		} else if (requestCode == 3) {
			renrenConnect.handleActivityResult(requestCode, data);
		} else if (requestCode != 2) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Fullscreen flags and the no-title request both have to come before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        if (apiKey == null) {
        	AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("缺少参数");
			dialog.setMessage("人人应用的apiKey必须提供！");
			dialog.setButton(
				DialogInterface.BUTTON_POSITIVE, "确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.w("Example", "Example finish!");
						finish();
					}
				});
			dialog.show();
        } else {
        	renrenConnect = new com.renren.api.connect.android.Renren(this.apiKey, this);
        }
        //share button setup
        shareMenu = (LinearLayout) findViewById(R.id.showButton);
        // Starts hidden; toggleButtons shows it, and the share and comment actions hide it again.
        shareMenu.setVisibility(View.GONE);
        
        shareView = (ImageView) findViewById(R.id.shareToSina);
        shareView.setOnTouchListener(shareTouchListener);
        // 127 of 255 makes the button about half opaque; 191 below makes the transparent button
        // about three-quarters opaque.
        shareView.setAlpha(127);
        
        commentView = (ImageView) findViewById(R.id.comment_cartoon);
        commentView.setOnTouchListener(commentTouchListener);
        commentView.setAlpha(127);
        
        transparentView = (ImageView) findViewById(R.id.transparent_btn);
        transparentView.setAlpha(191);
        
        viewFactory   = new BrowserViewFactory(this);
        imageSwitcher = (ImageSwitcher)findViewById(R.id.browser_switcher);
        // setFactory makes the switcher build its two child views through BrowserViewFactory,
        // which is what assigns browserView.
        imageSwitcher.setFactory(viewFactory);

        // Direction 2 (next) uses slideIn and slideOut; direction 1 (previous) uses the reverse
        // pair.
        slideIn         = AnimationUtils.loadAnimation(this, R.anim.slderin);
        slideOut        = AnimationUtils.loadAnimation(this, R.anim.slderout);
        slideInReverse  = AnimationUtils.loadAnimation(this, R.anim.slderin_2);
        slideOutReverse = AnimationUtils.loadAnimation(this, R.anim.slderout_2);

        Intent intent     = getIntent();
        author = getIntent().getStringExtra("author");
        title = getIntent().getStringExtra("title");
        cartoonId = intent.getIntExtra("id", 0);
        maxIndex = intent.getIntExtra("maxindex", 0);
        origin = intent.getIntExtra("origin", 0);
        labelOrigin = intent.getIntExtra("labelorigin", 0);
        // Overwritten a few lines below by the position saved in the database.
        position = intent.getIntExtra("position", 1);

        loadListener = new LoadListener();
        pager = new PageController(this, cartoonId, origin, maxIndex);
        // The listeners are attached before goToPage so the first page's load callbacks reach the
        // handler.
        pager.setListener(loadListener);
        pager.setReadyListener(new PageChangeListener());
        /** 查询数据库，取得上次读的页码*/
 		DBHelper dbHelper = new DBHelper(this);
 		// Read with labelOrigin, matching the key onKeyDown saves with.
 		position = dbHelper.getReadPosition(cartoonId, labelOrigin);
 		dbHelper.close();
 		pager.goToPage(position);
    }
	/**
	 * 浏览图片
	 * @param direction 浏览方向，2为下一页，1为上一页
	 * @param view  鼠标手势对象
	 */
	public final void switchPage(int direction, BrowserView view) {
		// The controller moves before loadCurrentImage runs, so the image decoded is the new page.
		// Any direction other than 1 or 2 just clears the image.
		if (direction == 2) {
			imageSwitcher.setInAnimation(slideIn);
			imageSwitcher.setOutAnimation(slideOut);
			pager.nextPage();
			currentImage = null;
			currentImage = loadCurrentImage();
		} else if (direction == 1) {
			imageSwitcher.setInAnimation(slideInReverse);
			imageSwitcher.setOutAnimation(slideOutReverse);
			pager.previousPage();
			currentImage = null;
			currentImage = loadCurrentImage();
		} else {
			currentImage = null;
		}

		// A null image after a move counts as running past an end. Direction 2 gives the last-page
		// toast and direction 1 the first-page toast; other directions only redraw.
		if (currentImage != null) {
			view.refreshDisplay();
			imageSwitcher.setImageDrawable(currentImage);
		} else {
			view.invalidate();
			if (direction == 2) {
				Toast.makeText(this, getString(R.string.last_page), Toast.LENGTH_SHORT).show();
			} else if (direction == 1) {
				Toast.makeText(this, getString(R.string.first_page), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public final void hideButtons() {
		shareMenu.setVisibility(View.GONE);
	}
	
	public final void toggleButtons() {
		if (shareMenu.getVisibility() == View.VISIBLE) {
			shareMenu.setVisibility(View.GONE);
		} else {
			shareMenu.setVisibility(View.VISIBLE);
		}
	}
	
	// 处理点击屏幕所弹出的分享和评论按钮
	View.OnTouchListener commentTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_UP : {
				shareMenu.setVisibility(View.GONE);
				if (!NetworkUtils.isOnline(BrowserActivity.this)) {
					Toast.makeText(BrowserActivity.this, 
							getString(R.string.net_msg_nonet), 
							Toast.LENGTH_SHORT).show();
				} else {
					Intent commentIntent = new Intent(BrowserActivity.this, CommentActivity.class);
					commentIntent.putExtra("id", cartoonId);
					BrowserActivity.this.startActivity(commentIntent);
				}
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * Same action as commentTouchListener, in click form.
	 */
	View.OnClickListener commentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareMenu.setVisibility(View.GONE);
			if (!NetworkUtils.isOnline(BrowserActivity.this)) {
				Toast.makeText(BrowserActivity.this, 
						getString(R.string.net_msg_nonet), 
						Toast.LENGTH_SHORT).show();
			} else {
				Intent commentIntent = new Intent(BrowserActivity.this, CommentActivity.class);
				commentIntent.putExtra("id", cartoonId);
				BrowserActivity.this.startActivity(commentIntent);
			}
		}
	};
	
	/**
	 * Opens a two-item chooser on ACTION_UP: item 0 shares to Weibo and item 1 to Renren. Like the
	 * comment button, it consumes every touch event.
	 */
	View.OnTouchListener shareTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_UP : {
				new AlertDialog.Builder(BrowserActivity.this)
					.setIcon(R.drawable.danqootip)
					.setTitle(R.string.share_cartoon)
					.setItems(R.array.share_list,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								// Weibo path: with no login (state 0) it opens the login screen
								// with CLEAR_TOP, otherwise the send screen. Both get the image
								// URL for the 1-based page, the page bytes and the author.
								case 0: {
									enterFlag = 0;
									shareMenu.setVisibility(View.GONE);
									if (!NetworkUtils.isOnline(BrowserActivity.this)) {
										Toast.makeText(BrowserActivity.this, 
												getString(R.string.net_msg_nonet), 
												Toast.LENGTH_SHORT).show();
									} else {
										AccountStore store = new AccountStore(BrowserActivity.this);
										if (store.getLoginState() == 0) {//未登录
											Intent intent = new Intent(BrowserActivity.this, LoginWeiboActivity.class);
											// getPageIndex is 0-based, so index 4 asks for the URL
											// of page 5.
											intent.putExtra("imageUri", ApiUrls.getInstance().getCartoonWorksImageUrl(cartoonId, pager.getPageIndex() + 1));
											byte[] bytes = pager.getCurrentPage();
											if (bytes == null) bytes = pager.getPendingPage();
											intent.putExtra("image", bytes);
											intent.putExtra("author", author);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										} else {//已登录
											Intent intent = new Intent(BrowserActivity.this, WeiboSendActivity.class);
											intent.putExtra("imageUri", ApiUrls.getInstance().getCartoonWorksImageUrl(cartoonId, pager.getPageIndex() + 1));
											byte[] bytes = pager.getCurrentPage();
											if (bytes == null) bytes = pager.getPendingPage();
											intent.putExtra("image", bytes);
											intent.putExtra("author", author);
											startActivity(intent);
										}
										// The store is closed after either branch has read the
										// login state.
										store.close();
									}
									break;
								}
								case 1: {
									enterFlag = 1;
									// The page measured is the one shared below; with none yet, the
									// page is still loading.
									byte[] page = pager.getCurrentPage();
									if (page == null) page = pager.getPendingPage();
									if (page == null) {
										Toast.makeText(BrowserActivity.this, getString(R.string.load_msg_2), Toast.LENGTH_SHORT).show();
										break;
									}
									// The check uses integer division. Height 3000 and width 1000
									// give 3, so the upload is refused; height 2999 gives 2, so it
									// goes ahead.
									Bitmap bitmap = BitmapFactory.decodeByteArray(page, 0, page.length);
									Log.e("bitmap.getHeight()", bitmap.getHeight() + "");
									Log.e("bitmap.getWidth()", bitmap.getWidth() + "");
									if (bitmap.getHeight() / bitmap.getWidth() >= 3) {
										Toast.makeText(BrowserActivity.this, "图片长宽超过限制，无法上传", Toast.LENGTH_SHORT).show();
									} else {
										// With a valid session the send screen opens from a
										// background task behind a progress dialog. Without one,
										// authorization runs first and
										// RenrenShareListener.onComplete opens the screen.
										if (renrenConnect.isSessionKeyValid()) {
											renrenProgress = ProgressDialogs.createProgressDialog(getString(R.string.renren_share_enter), BrowserActivity.this);
											renrenProgress.show();
											new UserTask() {

												@Override
												public Object doInBackground(Object[] args) {
													renrenView.onSessionInUse();
													Log.e("enter success", "enter success");
													Intent intent = new Intent(BrowserActivity.this, WeiboSendActivity.class);
													byte[] bytes = pager.getCurrentPage();
													if (bytes == null) bytes = pager.getPendingPage();
													intent.putExtra("image", bytes);
													intent.putExtra("enterFlag", enterFlag);
													// On the Renren paths the "author" extra carries the
													// title, while the Weibo path sends the author.
													intent.putExtra("author", title);
													startActivity(intent);
													return null;
												}
												
												@Override
												public void onPostExecute(Object obj) {
							            	        super.onPostExecute(obj);
							            	        // onPostExecute runs after doInBackground and closes
							            	        // the progress dialog opened before execute.
							            	        if (renrenProgress != null) {
							            	            renrenProgress.cancel();
							            	        }
												}												
											}.execute();
										} else {
											try {
												String[] permissions = {
													"send_invitation",
													"publish_feed",
													"publish_share",
													"read_user_album",
													"publish_checkin",
													"read_user_photo",
													"photo_upload"
												};
												// Any exception from authorize is printed, and the
												// chooser simply closes.
												renrenConnect.authorize(BrowserActivity.this, permissions, new RenrenShareListener());
											} catch (Exception e) {
												e.printStackTrace();
											}
											Log.e("out success", "out success");
										}
									}
									break;
								}
								}
							}
					}).show();
				break;
			}
			}
			return true;
		}
	};

	/**
	 * Same chooser and share paths as shareTouchListener, in click form.
	 */
	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(BrowserActivity.this)
				.setIcon(R.drawable.danqootip)
				.setTitle(R.string.share_cartoon)
				.setItems(R.array.share_list,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case 0: {
								enterFlag = 0;
								shareMenu.setVisibility(View.GONE);
								if (!NetworkUtils.isOnline(BrowserActivity.this)) {
									Toast.makeText(BrowserActivity.this, 
											getString(R.string.net_msg_nonet), 
											Toast.LENGTH_SHORT).show();
								} else {
									AccountStore store = new AccountStore(BrowserActivity.this);
									if (store.getLoginState() == 0) {//未登录
										Intent intent = new Intent(BrowserActivity.this, LoginWeiboActivity.class);
										intent.putExtra("imageUri", ApiUrls.getInstance().getCartoonWorksImageUrl(cartoonId, pager.getPageIndex() + 1));
										byte[] bytes = pager.getCurrentPage();
										if (bytes == null) bytes = pager.getPendingPage();
										intent.putExtra("image", bytes);
										intent.putExtra("author", author);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									} else {//已登录
										Intent intent = new Intent(BrowserActivity.this, WeiboSendActivity.class);
										intent.putExtra("imageUri", ApiUrls.getInstance().getCartoonWorksImageUrl(cartoonId, pager.getPageIndex() + 1));
										byte[] bytes = pager.getCurrentPage();
										if (bytes == null) bytes = pager.getPendingPage();
										intent.putExtra("image", bytes);
										intent.putExtra("author", author);
										startActivity(intent);
									}
									store.close();
								}
								break;
							}
							case 1: {
								enterFlag = 1;
								byte[] page = pager.getCurrentPage();
								if (page == null) page = pager.getPendingPage();
								if (page == null) {
									Toast.makeText(BrowserActivity.this, getString(R.string.load_msg_2), Toast.LENGTH_SHORT).show();
									break;
								}
								Bitmap bitmap = BitmapFactory.decodeByteArray(page, 0, page.length);
								Log.e("bitmap.getHeight()", bitmap.getHeight() + "");
								Log.e("bitmap.getWidth()", bitmap.getWidth() + "");
								// Integer ratio: a 900 by 300 page gives 3 and is refused.
								if (bitmap.getHeight() / bitmap.getWidth() >= 3) {
									Toast.makeText(BrowserActivity.this, "图片长宽超过限制，无法上传", Toast.LENGTH_SHORT).show();
								} else {
									if (renrenConnect.isSessionKeyValid()) {
										renrenProgress = ProgressDialogs.createProgressDialog(getString(R.string.renren_share_enter), BrowserActivity.this);
										renrenProgress.show();
										new UserTask() {

											@Override
											public Object doInBackground(Object[] args) {
												renrenView.onSessionInUse();
												Log.e("enter success", "enter success");
												Intent intent = new Intent(BrowserActivity.this, WeiboSendActivity.class);
												byte[] bytes = pager.getCurrentPage();
												if (bytes == null) bytes = pager.getPendingPage();
												intent.putExtra("image", bytes);
												intent.putExtra("enterFlag", enterFlag);
												intent.putExtra("author", title);
												startActivity(intent);
												return null;
											}
											
											@Override
											public void onPostExecute(Object obj) {
						            	        super.onPostExecute(obj);
						            	        if (renrenProgress != null) {
						            	            renrenProgress.cancel();
						            	        }
											}											
										}.execute();
									} else {
										try {
											String[] permissions = {
												"send_invitation",
												"publish_feed",
												"publish_share",
												"read_user_album",
												"publish_checkin",
												"read_user_photo",
												"photo_upload"
											};
											renrenConnect.authorize(BrowserActivity.this, permissions, new RenrenShareListener());
										} catch (Exception e) {
											e.printStackTrace();
										}
										Log.e("out success", "out success");
									}
								}
								break;
							}
							}
						}
				}).show();
		}
	};

	/**
	 * Turns page-source events into loadHandler messages: 1 for load start, 3 for load end, 5 for
	 * page update. A null source sends nothing.
	 */
	final class LoadListener implements PageListener
	{
		@Override
		public void onLoadEnd(PageSource source) {
			if (source == null) {
				return;
			}

			Message message = loadHandler.obtainMessage();
			message.what = 3;
			loadHandler.sendMessage(message);
		}

		@Override
		public void onLoadStart(PageSource source) {
			if (source == null) {
				return;
			}

			Message message = loadHandler.obtainMessage();
			message.what = 1;
			loadHandler.sendMessage(message);
		}

		@Override
		public void onPageUpdated(PageSource source) {
			if (source == null) {
				return;
			}

			Message message = loadHandler.obtainMessage();
			message.what = 5;
			// Only a NetworkPageSource supplies a loaded count as the message object.
			if (source instanceof NetworkPageSource) {
				message.obj = ((NetworkPageSource)source).getLoadedCount();
			}
			loadHandler.sendMessage(message);
		}
	}

	/**
	 * Runs the UI work for LoadListener's messages on the thread that created the activity.
	 */
	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				try {
					// The dialog is created once and reused for every later load start.
					if (loadingDialog == null) {
						loadingDialog = new ProgressDialog(BrowserActivity.this);
					}
					loadingDialog.setMessage(getString(R.string.load_msg_2));
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			// Load end dismisses the dialog, then shows the current page; a null page leaves the
			// previous image in place.
			case 3: {
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				currentImage = loadCurrentImage();
				if (currentImage != null) {
					imageSwitcher.setImageDrawable(currentImage);
				}
				break;
			}

			// A page update only dismisses the dialog and does not redraw.
			case 5: {
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};

	/**
	 * On the controller's ready signal, shows the current page or, when there is none yet, just
	 * redraws the view.
	 */
	final class PageChangeListener implements ReadyListener
	{
		@Override
		public void onReady() {
			currentImage = loadCurrentImage();
			if (currentImage != null) {
				browserView.refreshDisplay();
				imageSwitcher.setImageDrawable(currentImage);
			} else {
				browserView.invalidate();
			}
		}
	}

	final class BrowserViewFactory implements ViewSwitcher.ViewFactory
	{
		private Context context;
		public BrowserViewFactory(Context context) {
			this.context = context;
		}

		@Override
		public View makeView() {
			browserView = new BrowserView(context, BrowserActivity.this);
			browserView.setBackgroundColor(Color.WHITE);
			browserView.setScaleType(ImageView.ScaleType.CENTER);
			browserView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			return browserView;
		}
	}

	/**
	 * Uses only getCurrentPage, with no pending-page fallback. The bytes are scaled to
	 * Configuration.getDestMaxW's width and wrapped in a BitmapDrawable; null is returned when
	 * there is no page or scaling gives null.
	 */
	final Drawable loadCurrentImage() {
		Drawable drawable = null;

		byte[] bytes = pager.getCurrentPage();

		if (bytes == null) {
			drawable = null;
		} else {
			int width     = com.meltalia.application.Configuration.getDestMaxW(this);
			new BitmapScaler(this);
			bytes = BitmapScaler.scaleToWidth(bytes, width);
			if (bytes == null) {
				drawable = null;
			} else {
				ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
				drawable = currentImage = new BitmapDrawable(stream);
			}
		}

		return drawable;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// Back saves the next page to resume from, then finishes the activity; every other key
		// goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 记录阅读历史
			DBHelper dbHelper = new DBHelper(this);
			// With 20 pages, index 18 saves 19. Index 19 makes 20, which is not below 20, so 0 is
			// saved.
			int readPosition = (pager.getPageIndex() + 1) < pager.getPageCount() ? (pager.getPageIndex() + 1) : 0;
			dbHelper.saveReadPosition(cartoonId, readPosition, labelOrigin);
			dbHelper.close();
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Unlike loadCurrentImage, this falls back to the pending page, so a page still loading
		// can be redisplayed after rotation.
		byte[] bytes = pager.getCurrentPage();
		if (bytes == null) {
			bytes = pager.getPendingPage();
		}

		if (bytes == null) {
			currentImage = null;
		} else {
			int width     = com.meltalia.application.Configuration.getDestMaxW(this);
			new BitmapScaler(this);
			bytes = BitmapScaler.scaleToWidth(bytes, width);
			if (bytes == null) {
				currentImage = null;
			} else {
				ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
				currentImage = new BitmapDrawable(stream);
			}
		}

		if (currentImage != null) {
			browserView.refreshDisplay();
			// Animations are cleared so the re-scaled page replaces the old one without sliding.
			// They stay cleared until switchPage sets them again.
			imageSwitcher.setInAnimation(null);
			imageSwitcher.setOutAnimation(null);
			imageSwitcher.setImageDrawable(currentImage);
		}
	}

	/**
	 * Any message reloads and shows the current page, or only redraws when there is none.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			currentImage = loadCurrentImage();
			if (currentImage != null) {
				browserView.refreshDisplay();
				imageSwitcher.setImageDrawable(currentImage);
			} else {
				browserView.invalidate();
			}
		};
	};

	@Override
	public void onResume() {
            super.onResume();
            // Exceptions from the stats agent are printed, not thrown, in both onResume and
            // onPause.
            try {
                StatsAgent.onResume(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onPause() {
            super.onPause();
            try {
                StatsAgent.onPause(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    
    /**
     * Only onComplete opens the share screen, the same way the background task does. The other
     * callbacks are passed straight to renrenView.
     */
    private final class RenrenShareListener implements com.renren.api.connect.android.view.RenrenAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Builds the same send-screen intent as the background task, with the title as
			// "author" and the current enterFlag.
			Intent intent = new Intent(BrowserActivity.this, WeiboSendActivity.class);
			byte[] bytes = pager.getCurrentPage();
			if (bytes == null) bytes = pager.getPendingPage();
			intent.putExtra("image", bytes);
			intent.putExtra("author", title);
			intent.putExtra("enterFlag", enterFlag);
			startActivity(intent);
		}

		@Override
		public void onCancelLogin() {
			renrenView.onCancelLogin();
		}

		@Override
		public void onCancelAuth(Bundle values) {
			renrenView.onCancelAuth(values);
		}

		@Override
		public void onRenrenAuthError(com.renren.api.connect.android.exception.RenrenAuthError error) {
			renrenView.onRenrenAuthError(error);
		}
    	
    }
}
