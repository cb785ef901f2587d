/*
 * Runs the app's four-tab main screen: a paged cartoon list, a paged cartoonist list whose items
 * open in an embedded web view, a list of downloaded collections, and an about page. Each tab's
 * view is built lazily, once, by createTabContent, which records where it sits among tabContent's
 * children so it can be shown again after a web page covered it. The public showCartoonLoading,
 * onCartoonsLoaded, onCartoonLoadFailed and cartoonist counterparts toggle loading views, advance
 * the page counters and release the cartoonLoadable/cartoonistLoadable guards that block
 * overlapping page requests. Two DownloadQueue instances fetch images and report through
 * ImageLoadHandler by a type code. A bound download service takes a start, stop or pause request
 * chosen by the static pendingAction field and reports progress through an IPC callback relayed to
 * progressHandler on the UI thread.
 */
package com.meltalia.cartoon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.StatsAgent;
import com.meltalia.adapter.CartoonAdapter;
import com.meltalia.adapter.CartoonistAdapter;
import com.meltalia.adapter.CollectionAdapter;
import com.meltalia.application.Configuration;
import com.meltalia.dao.IntroductionDao;
import com.meltalia.data.Cartoon;
import com.meltalia.data.Cartoonist;
import com.meltalia.data.Collection;
import com.meltalia.data.CollectionListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.data.XmlWriterHelper;
import com.meltalia.download.BitmapScaler;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.FileStorage;
import com.meltalia.download.FileStreams;
import com.meltalia.download.ItemCallback;
import com.meltalia.download.NetworkUtils;
import com.meltalia.view.CollectionItemView;
import com.solsalio.View.AdViewFactory;
import com.solsalio.util.AdConstants;
import com.solsalio.data.AdDataStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own TabContentFactory, so every tab's view comes from createTabContent, chosen by
 * comparing the tab's string tag.
 */
public class MainTabActivity extends TabActivity implements
		TabHost.TabContentFactory {
	/** Mainlistview中ListItem的图标宽度. */
	private int iconWidth;
	/** 当前应用的Activity的引用. */
	private static MainTabActivity instance;
	/** 漫画树ListView. */
	private ListView mainListView;
	/** 畅销画师ListView. */
	private ListView cartoonistListView;
	/** 漫画适配器. */
	private CartoonAdapter cartoonAdapter;
	/** 画师适配器. */
	private CartoonistAdapter cartoonistAdapter;
	/**
	 * Created only when the collection tab is first built; progressHandler and type 9 image
	 * results read it, so they rely on that tab having been built.
	 */
	private CollectionAdapter collectionAdapter;
	/**
	 * First page of cartoons passed in the starting intent; it may be null, which createTabContent
	 * handles.
	 */
	private List<Cartoon> cartoonList;
	/**
	 * Total item count from the starting intent, passed on to the cartoon adapter with
	 * setTotalCount.
	 */
	private int totalCount;
	/** 网络类型. */
	private int netType;

	/**
	 * Image queue for cartoonist avatars, whose results arrive with type 8.
	 */
	private DownloadQueue cartoonistImageQueue;
	/**
	 * Image queue shared by cartoon icons (type 2), the collection adapter, and collection icon
	 * downloads (type 9).
	 */
	private DownloadQueue cartoonImageQueue;

	/**
	 * Dismissed when a first page load returns no rows, just before the retry dialog opens.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Footer of the cartoon list; it is shown while a later page loads and removed once the
	 * adapter reports no more pages.
	 */
	private LinearLayout footerLayout;
	private ViewGroup.LayoutParams footerLayoutParams;
	/**
	 * Text inside the cartoon footer, switched between the loading message and the failure
	 * message.
	 */
	private TextView loadingText;
	private LinearLayout cartoonistFooterLayout;
	private TextView cartoonistLoadingText;

	/**
	 * Inflated loading layout whose inner loadingLayout view becomes the content of the cartoon
	 * footer.
	 */
	private View loadingView;

	/**
	 * Views for the four tabs, each inflated once by createTabContent and returned again whenever
	 * the factory is asked for that tab.
	 */
	private View mainTabView;
	private View cartoonistTabView;
	private View collectionTabView;
	private View aboutTabView;
	
	/** 漫画ListView滚动到的位置. */
	private int lastCartoonVisible;
	/** 漫画家ListView滚动到的位置. */
	private int lastCartoonistVisible;

	/**
	 * Collection returned by the detail screen in onActivityResult; the service connection and the
	 * icon download both read it, so it must be set before the service is bound.
	 */
	private Collection pendingCollection;

	//cartoonLoad 不能连续加载
	private boolean cartoonLoadable = true;
	//cartoonistLoad 不能连续加载
	private boolean cartoonistLoadable = true;
	
	
	/**
	 * Indexed by tab position 0 to 3; onCreate and onTabChanged pick the selected or normal icon
	 * for each tab from these two arrays.
	 */
	private int[] tabIconNormal = { R.drawable.tab_cartoonworks,
			R.drawable.tab_cartoonist, R.drawable.tab_collection,
			R.drawable.tab_about };
	private int[] tabIconSelected = { R.drawable.tab_cartoonworks_down,
			R.drawable.tab_cartoonist_down, R.drawable.tab_collection_down,
			R.drawable.tab_about_down };

	/**
	 * Highest page index already loaded; the next request is always this value plus one. It stays
	 * at 1 after the first load succeeds, because the first load fetches page 1.
	 */
	private int cartoonPageNo = 1;
	private int cartoonistPageNo = 1;
	/** cartoonist 是否第一次加载. */
	private boolean firstCartoonistLoad = true;
	/** cartoonworks 是否第一次加载. */
	private boolean firstCartoonLoad = true;
	/**
	 * True while a cartoonist page is shown in the web view over the tab content; together with
	 * webOpened it makes the back key close the page instead of offering to exit.
	 */
	private boolean webShowing = false;
	boolean webOpened = false;
	WebView webView;
	LinearLayout webContainer;
	LinearLayout aboutRootLayout;
	/**
	 * Created only if AdDataStore.init reports failure while the about tab is being built.
	 */
	AdViewFactory exchangeWidget;
	/**
	 * Full-area loading views shown only during the first page load of each list; later loads use
	 * the footers.
	 */
	private RelativeLayout cartoonistLoadingLayout;
	private RelativeLayout cartoonLoadingLayout;
	/**
	 * Loading overlay inside the web container, shown when a page starts and hidden when it
	 * finishes.
	 */
	RelativeLayout webLoadingLayout;
	/**
	 * the following members are used to decide if the lists were dragged up
	 * and more data should be loaded.
	 */
	private float mainTouchStartY = 0;
	private float cartoonistTouchStartY = 0;

	/**
	 * False after a page load failed or added no rows; onTabChanged then retries the load when
	 * that tab is selected again.
	 */
	private boolean cartoonsLoadSuccess = true;
	private boolean cartoonistLoadSuccess = true;

	/**
	 * Maps a tab index to the position of its view among tabContent's children; createTabContent
	 * fills it and the tab clicks and back key read it.
	 */
	private HashMap<Integer, Integer> tabIndexMap = new HashMap<Integer, Integer>();
	FrameLayout tabContent;
	TabHost tabHost;

	/**
	 * Work done when the download service connects: 0 starts pendingCollection, 1 stops
	 * pendingTaskId, 2 pauses pendingTaskId.
	 */
	public static int pendingAction = 0;
	public static int pendingTaskId = 0;
	/**
	 * Author of the cartoon most recently opened from the list.
	 */
	private String lastAuthor;

	/**
	 * Returns the live activity, or null before onCreate and after onDestroy.
	 */
	public static MainTabActivity getInstance() {
		return instance;
	}

	/**
	 * Null until the service connects and again after it disconnects; onDestroy and
	 * onActivityResult check it before use.
	 */
	private IDownloadService downloadService = null;

	/**
	 * Bound from onActivityResult when a download is requested and unbound in onDestroy.
	 */
	public ServiceConnection downloadConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// This is called when the connection with the service has been
			// established. We are communicating with our service through an
			// IDL interface, so get a client-side representation of that
			// from the raw service object.
			MainTabActivity.this.downloadService = IDownloadService.Stub
					.asInterface(service);

			// Registers for progress first, then carries out the deferred action. Action 0 leaves
			// pendingAction at 0, while actions 1 and 2 reset it so each runs only once.
			try {
				if (MainTabActivity.this.downloadService != null) {
					MainTabActivity.this.downloadService
							.registerCallback(downloadCallback);
					if (pendingAction == 0) {
						Log.e("onServiceConnected_startToDownload","onServiceConnected_startToDownload");
						// Requires pendingCollection to be non-null; onActivityResult sets it
						// before binding.
						MainTabActivity.this.downloadService.startDownload(
								pendingCollection.id, pendingCollection.title,
								pendingCollection.desc, pendingCollection.uri,
								pendingCollection.iconLocalPath, pendingCollection.coverLocalPath);
					} else if (pendingAction == 1) {
						pendingAction = 0;
						try {
							MainTabActivity.this.downloadService
									.stopDownload(pendingTaskId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}else if (pendingAction == 2) {
						Log.e("onServiceConnected_pauseDownloading","onServiceConnected_pauseDownloading");
						pendingAction = 0;
						try {
							MainTabActivity.this.downloadService
									.pauseDownload(pendingTaskId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (RemoteException e) {
				// The service has crashed; nothing to do here.
			}
		}

		public final void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has
			// been unexpectedly disconnected.
			MainTabActivity.this.downloadService = null;
		}
	};

	/**
	 * This implementation is used to receive callbacks from the remote service.
	 */
	private IDownloadServiceCallback downloadCallback = new IDownloadServiceCallback.Stub() {
		/**
		 * This is called by the remote service regularly to tell us about new
		 * values. Note that IPC calls are dispatched through a thread pool
		 * running in each process, so the code executing here will NOT be
		 * running in our main thread like most other things -- so, to update
		 * the UI, we need to use a Handler to hop over there.
		 */
		public final void onProgress(int collectionId, long currentLength, long totalLength) throws RemoteException {
			// Runs on an IPC thread, so the values are packed into a message for progressHandler
			// instead of touching views. The lengths are cast to int to fit arg1 and arg2, and the
			// boxed collection id goes in obj.
			Message msg = progressHandler.obtainMessage();
			msg.what = 102;
			msg.obj = collectionId;
			msg.arg1 = (int)totalLength;
			msg.arg2 = (int)currentLength;
			progressHandler.sendMessage(msg);
		}
	};

	/**
	 * Created on the activity's thread, so handleMessage runs there and may update the adapter and
	 * its views.
	 */
	private Handler progressHandler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// download progress
			case 102:

				int collectionId = (Integer)msg.obj;
				long totalLength = msg.arg1;
				long currentLength = msg.arg2;
				// Finds the adapter row by collection id; index stays -1 when the collection is
				// not listed, and then only notifyDataSetChanged runs.
				int index = -1;
				for (int i = 0; i < collectionAdapter.getCollections().size(); i++) {
					if (collectionAdapter.getCollections().get(i).id == collectionId) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					collectionAdapter.getCollections().get(index).totalLength = totalLength;
					collectionAdapter.getCollections().get(index).currentLength = currentLength;
				}
				
				// The service reporting 1 of 1 is treated as completion. State 3 is set by message
				// 104 two seconds later, on the row that then holds this collection id.
				if (totalLength == 1 && currentLength == 1 && index != -1){
					Message msg2 = progressHandler.obtainMessage();
					msg2.what = 104;
					msg2.obj = collectionId;
					progressHandler.sendMessageDelayed(msg2, 2000);
				}
				
				// A current length of 0 marks the row with state 2; for example, a report of 0 of
				// 5000 bytes sets state 2.
				if (currentLength == 0 && index != -1){
					collectionAdapter.getCollections().get(index).state = 2;
				}
				collectionAdapter.notifyDataSetChanged();
				break;
				
			// mark the download as finished
			case 104:
				index = -1;
				// The list may change during the two second delay, so the row is found again by id.
				for (int i = 0; i < collectionAdapter.getCollections().size(); i++) {
					// This loop has no break, so if an id appears twice the last matching row is
					// the one marked.
					if (collectionAdapter.getCollections().get(i).id == (Integer) msg.obj) {
						index = i;
					}
				}
				if (index >=0 && index < collectionAdapter.getCollections().size()){
					collectionAdapter.getCollections().get(index).state = 3;
					collectionAdapter.notifyDataSetChanged();
				}
				break;
				
			default:
				super.handleMessage(msg);
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_view);
		loadingView = getLayoutInflater().inflate(R.layout.loadinglayout, null,
				false);
		LinearLayout footerLoadingLayout = (LinearLayout) loadingView
				.findViewById(R.id.loadingLayout);
		loadingText = (TextView) loadingView.findViewById(R.id.data_getting);
		// One layout parameter object serves both footers.
		footerLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This footer is the cartoon list's. A view can sit in one list only, so the cartoonist
		// list gets a footer and loading text of its own below.
		footerLayout = new LinearLayout(this);
		footerLayout.addView(footerLoadingLayout, footerLayoutParams);
		footerLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		View cartoonistLoadingView = getLayoutInflater().inflate(R.layout.loadinglayout, null, false);
		cartoonistLoadingText = (TextView) cartoonistLoadingView.findViewById(R.id.data_getting);
		cartoonistFooterLayout = new LinearLayout(this);
		cartoonistFooterLayout.addView(cartoonistLoadingView, footerLayoutParams);
		cartoonistFooterLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		// A missing extra yields null, which createTabContent handles; an extra of another type
		// would fail this cast.
		cartoonList = (ArrayList<Cartoon>) getIntent().getSerializableExtra(
				"cartoonList");
		totalCount = getIntent().getIntExtra("totalCount", 0);
		netType = getIntent().getIntExtra("netType", 0);
		
		// Scales the bundled icon's width by 123/144 with integer division: a 144 px icon gives
		// 123, and a 100 px icon gives 12300 / 144 = 85.
		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.mainitemicon);
		int mainIconZoomedWidth = bitmap1.getWidth() * 123 / 144;
		iconWidth = mainIconZoomedWidth;
		Log.e("bitmap1.getWidth()", "" + bitmap1.getWidth());
		Log.e("mainIconWidth", "" + mainIconZoomedWidth);
		
		instance = this;

		progressDialog = new ProgressDialog(this);
		// Each queue reports through its own ImageLoadHandler; the type code passed with each
		// queued item tells the handler which list to update.
		cartoonistImageQueue = new DownloadQueue(this, null,
				new ImageLoadHandler());
		cartoonImageQueue = new DownloadQueue(this, null,
				new ImageLoadHandler());

		tabContent = (FrameLayout) this.findViewById(android.R.id.tabcontent);
		tabHost = this.getTabHost();

		// Tiled horizontally so the tab bar background fills any screen width.
		BitmapDrawable tabBackground = new BitmapDrawable(BitmapFactory
				.decodeResource(getResources(), R.drawable.tab_bg));
		tabBackground.setTileModeX(TileMode.REPEAT);
		tabHost.setBackgroundDrawable(tabBackground);

		// Each tab indicator is an ImageView inside a centered LinearLayout; onCreate and
		// onTabChanged rely on this shape when they cast child 0 of each tab to ImageView.
		ImageView[] imageViews = new ImageView[4];
		for (int i = 0; i < 4; i++) {
			ImageView imageView = new ImageView(this);
			imageViews[i] = imageView;
		}

		LinearLayout[] layouts = new LinearLayout[4];
		for (int i = 0; i < 4; i++) {
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			LinearLayout layout = new LinearLayout(this);
			layout.addView(imageViews[i], params);
			layouts[i] = layout;
		}

		// All four tabs share this activity as content factory; the tag string decides which view
		// createTabContent builds.
		tabHost
				.addTab(tabHost
						.newTabSpec(getString(R.string.main_tab_tag_1))
						.setIndicator(layouts[0])
						.setContent(this));
		tabHost
				.addTab(tabHost
						.newTabSpec(getString(R.string.main_tab_tag_2))
						.setIndicator(layouts[1])
						.setContent(this));
		tabHost
				.addTab(tabHost
						.newTabSpec(getString(R.string.main_tab_tag_3))
						.setIndicator(layouts[2])
						.setContent(this));
		tabHost
				.addTab(tabHost
						.newTabSpec(getString(R.string.main_tab_tag_4))
						.setIndicator(layouts[3])
						.setContent(this));
		// Tabs 1 and 3 get their own click handlers: each drops any open web page, switches to its
		// tab and makes the tab's saved view visible again, since opening a cartoonist page hides
		// every tab content view.
		this.tabHost.getTabWidget().getChildAt(1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						removeWebViews();
						webShowing = false;
						webOpened = false;
						webContainer = null;
						webView = null;
						webLoadingLayout = null;
						tabHost.setCurrentTab(1);
						// Looks up where createTabContent placed this tab's view among
						// tabContent's children.
						int pos = tabIndexMap.get(tabHost.getCurrentTab());
						View view = tabContent.getChildAt(pos);
						view.setVisibility(View.VISIBLE);
					}

				});

		this.tabHost.getTabWidget().getChildAt(3).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						removeWebViews();
						webShowing = false;
						webOpened = false;
						webContainer = null;
						webView = null;
						webLoadingLayout = null;
						tabHost.setCurrentTab(3);
						int pos = tabIndexMap.get(tabHost.getCurrentTab());
						View view = tabContent.getChildAt(pos);
						view.setVisibility(View.VISIBLE);
					}
				});

		// Paints the initial selected and normal icons; later changes are handled by
		// TabChangeListener.
		int tabCount = tabHost.getTabWidget().getChildCount();
		tabHost.setOnTabChangedListener(new TabChangeListener());
		for (int i = 0; i < tabCount; i++) {
			LinearLayout child = ((LinearLayout) tabHost.getTabWidget()
					.getChildAt(i));
			if (i == tabHost.getCurrentTab()) {
				((ImageView) child.getChildAt(0))
						.setImageResource(tabIconSelected[i]);
			} else {
				((ImageView) child.getChildAt(0))
						.setImageResource(tabIconNormal[i]);
			}
		}

		// The intro dialog appears only while the stored shown count is 0, and the count is marked
		// at once so the dialog is not shown again.
		IntroductionDao dao = new IntroductionDao(this);
		if (dao.getShownCount() == 0) {
			showIntroDialog();
			dao.markShown();
		}
		dao.close();
	}

	public final IDownloadService getDownloadService() {
		return downloadService;
	}
	
	@Override
	protected void onDestroy() {
		// Cleared first so getInstance stops returning this activity, then both image queues stop
		// their current work.
		instance = null;
		cartoonistImageQueue.cancelCurrent();
		cartoonImageQueue.cancelCurrent();
		try {
			// Unregistering is skipped when the service never connected.
			if (downloadService != null) {
				downloadService.unregisterCallback(downloadCallback);
			}
		} catch (RemoteException e) {
			// There is nothing special we need to do if the service
			// has crashed.
		}
		// Only a connected service is unbound: unbinding a connection that was never bound (no
		// download started) throws.
		if (downloadService != null) {
			unbindService(downloadConnection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 opens user management and id 2 shows the intro dialog again;
		// onOptionsItemSelected matches on these ids.
		menu.add(0, 1, 0, getString(R.string.menu_weibo_banding))
				.setIcon(R.drawable.menu_usermanage);
		menu.add(0, 2, 0, getString(R.string.menu_instruction))
				.setIcon(R.drawable.menu_introduction);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			startActivity(new Intent(this, UserManageActivity.class));
			return true;
		case 2:
			showIntroDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Receives finished image downloads from both queues. The position is a list index for types 2
	 * and 8 but a collection id for type 9, and null data is ignored.
	 */
	final class ImageLoadHandler implements ItemCallback {

		@Override
		public void onItemLoaded(int position, int type, Object data) {
			byte[] bmp = (byte[]) data;
			if (bmp != null) {
				// Cartoon icons are scaled to iconWidth before use, and an icon is dropped if
				// scaling returns null.
				if (type == 2) {
					Cartoon cartoon = cartoonAdapter.getCartoons().get(
							position);
					String iconUri = cartoon.iconUri;
					Log.e("icon + iconUri", "" + bmp.length + " " + iconUri);
					BitmapScaler scaler = new BitmapScaler(MainTabActivity.this);
					byte[] resizeIcon = scaler.scaleToWidth(bmp, iconWidth);
					Log.e("resizeIcon", ""+resizeIcon);
					if (resizeIcon != null) {
						cartoonAdapter.getCartoons().get(position).icon = resizeIcon;
						cartoonAdapter.notifyDataSetChanged();
					}
				} else if (type == 8) {
					// Avatars keep the original bytes, but only when they decode to a bitmap.
					Cartoonist cartoonist = cartoonistAdapter.getCartoonists()
							.get(position);
					String avatarUri = cartoonist.avatarUri;
					Bitmap avatar = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
					if (avatar != null) {
						Log.e("icon + iconUri", "" + bmp.length + " "
								+ avatarUri);
						cartoonistAdapter.getCartoonists().get(position).avatar = bmp;
						cartoonistAdapter.notifyDataSetChanged();
					}
				} else if (type == 9) {
					// Finds the collection whose id equals position, stores the scaled icon in the
					// adapter, then saves the original bytes to disk and records the path in
					// collection.xml.
					for (int i = 0; i < collectionAdapter.getCollections().size(); i++) {
						if (position == collectionAdapter.getCollections()
								.get(i).id) {
							BitmapScaler scaler = new BitmapScaler(
									MainTabActivity.this);
							byte[] resizeIcon = scaler.scaleToWidth(bmp,
									iconWidth);
							collectionAdapter.getCollections().get(i).icon = resizeIcon;
							collectionAdapter.notifyDataSetChanged();

							Collection collection = collectionAdapter.getCollections().get(i);
						    if (collection != null && collection.iconUri != null){
						        // The file is named after the last path segment of iconUri, so
						        // a/b/c.png gives c.png; with no slash lastIndexOf returns -1 and
						        // the whole string is used.
						        int lastSlashIndex = collection.iconUri.lastIndexOf("/");
						        String savedName = collection.iconUri.substring(lastSlashIndex+1);
						        FileStorage.saveBytes(Configuration.getCollectionIconLocalDirectory(collection.id), savedName, bmp);
						        String localPath = FileStorage.getRelativePath();
						        collection.iconLocalPath = localPath;
						        // Rereads the saved list so that only iconLocalPath changes on an
						        // existing entry; a collection that is not found is appended, and
						        // a missing file starts a new list of one.
						        List<Collection> collections = loadCollections();
								if (collections != null){
							    	int j;
								    for (j=0; j<collections.size(); j++){
								    	if (collections.get(j).id == collection.id){
								    		break;
								    	}
								    }
								    if (j == collections.size()){
								    	//appended to the tail.
								    	collections.add(collection);
								    }else{
										Collection existCollection = collections.get(j);
										existCollection.iconLocalPath = collection.iconLocalPath;
										collections.set(j, existCollection);
								    }
								}else{
									collections = new ArrayList<Collection>();
									collections.add(collection);
								}
								// Rewrites the whole list to the XML file.
								XmlWriterHelper.writeCollectionToXml(MainTabActivity.this, (ArrayList<Collection>) collections);
						    }
							// Stops after the first collection with this id.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Every tab change closes any open web page and repaints the tab icons; tabs 0 and 1 then
	 * either retry a failed page load or restart their image downloads.
	 */
	class TabChangeListener implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabId) {
			removeWebViews();
			Log.e("frameLayout.getChildCount()_1", ""
					+ tabContent.getChildCount());
			webShowing = false;
			webOpened = false;
			webContainer = null;
			webView = null;
			webLoadingLayout = null;

			int count = tabHost.getTabWidget().getChildCount();
			for (int i = 0; i < count; i++) {
				LinearLayout child = ((LinearLayout) tabHost.getTabWidget()
						.getChildAt(i));
				if (tabHost.getCurrentTab() == i) {
					((ImageView) child.getChildAt(0))
							.setImageResource(tabIconSelected[i]);
				} else {
					((ImageView) child.getChildAt(0))
							.setImageResource(tabIconNormal[i]);
				}
			}

			// A failed load is retried: page 1 if nothing has loaded yet, otherwise the next page,
			// with both image queues cancelled first.
			if (tabHost.getCurrentTab() == 0) {
				Log.e("++++++isSucessByFetchCartoonworks", ""
						+ cartoonsLoadSuccess);
				if (!cartoonsLoadSuccess) {
					if (NetworkUtils.isOnline(MainTabActivity.this)) {
						cartoonImageQueue.cancelCurrent();
						cartoonistImageQueue.cancelCurrent();
						Log.e("onTabChanged", "onTabChanged");
						if (firstCartoonLoad)
							cartoonAdapter.loadPage(1);
						else
							cartoonAdapter.loadPage(cartoonPageNo + 1);
					} else {
						Toast.makeText(MainTabActivity.this,
								getString(R.string.net_msg_nonet),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.e("cartoonworksQueue.isLoadEnd()", ""
							+ cartoonImageQueue.isFinished());
					// A finished queue is refilled with every cartoon that still lacks an icon,
					// keyed by list index with type 2; an unfinished queue is resumed instead.
					if (cartoonImageQueue.isFinished()) {
						cartoonImageQueue.cancelCurrent();

						for (int i = 0; i < cartoonAdapter.getCartoons()
								.size(); i++) {
							if (cartoonAdapter.getCartoons().get(i).icon == null) {
								String icon_uri = cartoonAdapter.getCartoons()
										.get(i).iconUri;
								cartoonImageQueue
										.addItem(
												icon_uri,
												i,
												2);
							}
						}
						cartoonImageQueue.loadCurrent();
					} else {
						resumeImageQueues();
					}
				}
			}

			// Same as tab 0, using the cartoonist paging state, the avatar field and type 8.
			if (tabHost.getCurrentTab() == 1) {
				if (!cartoonistLoadSuccess) {
					if (NetworkUtils.isOnline(MainTabActivity.this)) {
						cartoonImageQueue.cancelCurrent();
						cartoonistImageQueue.cancelCurrent();

						if (firstCartoonistLoad) {
							cartoonistAdapter.loadPage(1);
						} else {
							cartoonistAdapter.loadPage(cartoonistPageNo + 1);
						}

					} else {
						Toast.makeText(MainTabActivity.this,
								getString(R.string.net_msg_nonet),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.e("cartoonistQueue.isLoadEnd()", ""
							+ cartoonistImageQueue.isFinished());
					if (cartoonistImageQueue.isFinished()) {
						cartoonistImageQueue.cancelCurrent();

						for (int i = 0; i < cartoonistAdapter.getCartoonists()
								.size(); i++) {
							if (cartoonistAdapter.getCartoonists().get(i).avatar == null) {
								String icon_uri = cartoonistAdapter
										.getCartoonists().get(i).avatarUri;
								cartoonistImageQueue
										.addItem(
												icon_uri,
												i,
												8);
							}
						}
						cartoonistImageQueue.loadCurrent();
					} else {
						resumeImageQueues();
					}
				}
			}
		}
	}

	/**
	 * Loads the next cartoon page when the selected item moves forward onto the last row;
	 * totalItemCount counts the footer while it is attached.
	 */
	final class CartoonScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (visibleItemCount == 0 || totalItemCount == 0) {
				return;
			}

			if (!(visibleItemCount != 0 && totalItemCount != 0))
				return;
			if (visibleItemCount != 0 && totalItemCount != 0) {
				// Example: with 20 rows and lastCartoonVisible at 18, selecting row 19 starts a
				// load; staying on 19 does not, since the last position then equals the current
				// one.
				if (lastCartoonVisible < view.getSelectedItemPosition()
						&& (view.getSelectedItemPosition() == (totalItemCount - 1))) {

					// With no more pages the footer is removed instead of requesting a page.
					if (cartoonAdapter.hasMore()) {
						if (NetworkUtils.isOnline(MainTabActivity.this)) {
							if (cartoonLoadable) {
								// Both image queues are cancelled before the request;
								// onCartoonsLoaded and onCartoonLoadFailed restart them.
								cartoonImageQueue.cancelCurrent();
								cartoonistImageQueue.cancelCurrent();

								Log.e("mainPageNo", "" + cartoonPageNo);

								Log.e("onScroll", "onScroll");
								cartoonAdapter.loadPage(cartoonPageNo + 1);
							}
						} else {
							Toast.makeText(MainTabActivity.this,
									getString(R.string.net_msg_nonet),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						mainListView.removeFooterView(footerLayout);
						cartoonAdapter.notifyDataSetChanged();
					}
				}
			}

			// Remembered so the next callback can tell forward movement from staying put.
			lastCartoonVisible = view.getSelectedItemPosition();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}

	/**
	 * Opens the detail screen for the tapped cartoon, which is read from the title view's tag,
	 * with a request code so onActivityResult gets its result.
	 */
	final class CartoonItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (NetworkUtils.isOnline(MainTabActivity.this)) {
				cartoonistImageQueue.cancelCurrent();
				cartoonImageQueue.cancelCurrent();

				CartoonAdapter.CartoonViewHolder holder = (CartoonAdapter.CartoonViewHolder) view.getTag();
				Cartoon cartoon = (Cartoon) holder.title.getTag();
				Intent intent = new Intent(MainTabActivity.this,
						CartoonDetailActivity.class);
				intent.putExtra("id", cartoon.id);
				intent.putExtra("title", cartoon.title);
				intent.putExtra("desc", cartoon.desc);
				intent.putExtra("icon-uri", cartoon.iconUri);
				intent.putExtra("author", cartoon.author);
				lastAuthor = cartoon.author;
				startActivityForResult(intent, 0);
			} else {
				Toast.makeText(MainTabActivity.this,
						getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Same as CartoonScrollListener, for the cartoonist list, its footer and its page counter.
	 */
	final class CartoonistScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (!(visibleItemCount != 0 && totalItemCount != 0))
				return;

			if (visibleItemCount != 0 && totalItemCount != 0) {
				if (lastCartoonistVisible < view.getSelectedItemPosition()
						&& view.getSelectedItemPosition() == totalItemCount - 1) {
					if (cartoonistAdapter.hasMore()) {
						if (NetworkUtils.isOnline(MainTabActivity.this)) {
							if (cartoonistLoadable) {
								
								cartoonImageQueue.cancelCurrent();
								cartoonistImageQueue.cancelCurrent();
								cartoonistAdapter.loadPage(cartoonistPageNo + 1);
							}
						} else {
							Toast.makeText(MainTabActivity.this,
									getString(R.string.net_msg_nonet),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						cartoonistListView.removeFooterView(cartoonistFooterLayout);
						cartoonistAdapter.notifyDataSetChanged();
					}
				}
			}

			lastCartoonistVisible = view.getSelectedItemPosition();
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	final class CollectionItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The Collection is taken from the title view's tag, not looked up by position.
			CollectionItemView.ViewHolder holder = (CollectionItemView.ViewHolder) view.getTag();
			Collection collection = (Collection) holder.title.getTag();
			// only finished downloads can be opened
			if (collection.state != 3){
				return;
			}
			
			Intent intent = new Intent(MainTabActivity.this,
					CollectionDetailActivity.class);
			intent.putExtra("coverLocalPath", collection.coverLocalPath);
			intent.putExtra("collectionId", collection.id);
			intent.putExtra("author", collection.author);
			Log.e("author_collect", "" + collection.author);
			intent.putExtra("title", collection.title);
			startActivity(intent);

		}
	}

	/**
	 * Back first walks the web view's history, then closes the web page and shows the current tab
	 * again, and only then asks to exit; all three cases consume the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(webView!= null && webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("canGoBack", "canGoBack");
			webView.goBack();
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((webShowing || webOpened)) {
				removeWebViews();
				int pos = tabIndexMap.get(tabHost.getCurrentTab());
				View view = tabContent.getChildAt(pos);
				view.setVisibility(View.VISIBLE);
				webShowing = false;
				webOpened = false;
				webContainer = null;
				webView = null;
				webLoadingLayout = null;
			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.exit_title))
						.setIcon(R.drawable.danqootip)
						.setMessage(getString(R.string.exit_message))
						.setPositiveButton(getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Ends the whole process, not just this activity.
										System.exit(0);
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();

			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	
	/**
	 * Result code 1001 from the detail screen carries a Collection to download; any other result
	 * is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1001 == resultCode) {

			// data must be non-null for this result code.
			pendingCollection = (Collection)data.getSerializableExtra("collection");

			List<Collection> collections = loadCollections();
			if (collections == null){
				collections = new ArrayList<Collection>();
			}
			// Prepends to the saved list so the newest download comes first, then writes the list
			// back.
			collections.add(0, pendingCollection);
			XmlWriterHelper.writeCollectionToXml(this, (ArrayList<Collection>) collections);

			// Both branches switch to tab 2; only an already built collection tab gets the new row
			// added to its adapter here.
			if (collectionTabView == null){
				tabHost
				.setCurrentTab(2);
			}else{
				tabHost
				.setCurrentTab(2);
			collectionAdapter.getCollections().add(0,pendingCollection);
			collectionAdapter.notifyDataSetChanged();
			}
			
			// Binds the service when it is not connected, leaving onServiceConnected to act on
			// pendingAction; otherwise the download starts right away.
			new Thread(new Runnable(){
				@Override
				public void run() {
					if (downloadService == null) {
						bindService(new Intent(MainTabActivity.this, DownloadService.class),
								downloadConnection, Context.BIND_AUTO_CREATE);
					}else{
						try {
							downloadService.startDownload(
									pendingCollection.id, pendingCollection.title,
									pendingCollection.desc,
									pendingCollection.uri,
									pendingCollection.iconLocalPath,
									pendingCollection.coverLocalPath);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			
			// After 100 ms, queues the collection's icon on the cartoon image queue with the
			// collection id as position and type 9, which ImageLoadHandler stores and saves.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					cartoonImageQueue.cancelCurrent();
					cartoonImageQueue
							.addItem(
									pendingCollection.iconUri,
									pendingCollection.id,
									9);
					cartoonImageQueue.loadCurrent();
				}
			}).start();
		}
	}

	/**
	 * Shows the tapped cartoonist's page in a web view laid over the tab content, after hiding
	 * every tab view.
	 */
	final class CartoonistItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String uri = "";
			if (NetworkUtils.isOnline(MainTabActivity.this)) {
				tabHost.setCurrentTab(-1);
				webShowing = true;

				for (int i = 0; i < tabContent.getChildCount(); i++) {
					tabContent.getChildAt(i).setVisibility(View.GONE);
				}

				// The container and its web view are built once and reused until a tab change or a
				// back press clears these fields.
				if (webContainer == null) {
					webContainer = (LinearLayout) getLayoutInflater().inflate(
							R.layout.loading_layout_allscreen, null, false);
					View webViewLoading2 = webContainer
							.findViewById(R.id.cartoonist_loading);
					webView = (WebView) webContainer
							.findViewById(R.id.cartoonist_webView);
					webLoadingLayout = (RelativeLayout) webContainer
							.findViewById(R.id.loadingLayoutAllscreen);
					webLoadingLayout.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					webView.setWebViewClient(new WebViewClient() {
						// Every link is loaded in the same web view.
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							Log.e("shouldOverrideUrlLoading", "" + url);
							view.loadUrl(url);
							return true;
						}

						public void onReceivedError(WebView view,
								int errorCode, String description,
								String failingUrl) {
							super.onReceivedError(view, errorCode, description,
									failingUrl);
						}

						// Page start shows the overlay and page finish hides it; the null checks
						// cover pages that finish after the fields were cleared.
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							Log.e("onPageFinished", "" + url);
							if (webLoadingLayout != null)
								webLoadingLayout.setVisibility(View.GONE);
						}

						public void onPageStarted(WebView view, String url,
								Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							Log.e("onPageStarted", "" + url);
							if (webLoadingLayout != null)
								webLoadingLayout.setVisibility(View.VISIBLE);
						}
					});
					webView.requestFocus();
				}
				
				// Removing first keeps a reused container from being added twice, which would
				// throw because it already has a parent.
				tabContent.removeView(webContainer);
				try {
					tabContent.addView(webContainer);
					View view2 = tabContent.getChildAt(tabContent.getChildCount() - 1);
					view2.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// On a WAP network the address comes from the desc view's tag, otherwise from the
				// title view's tag.
				if (NetworkUtils.isWapNetwork(MainTabActivity.this)) {
					CartoonistAdapter.CartoonistViewHolder holder = (CartoonistAdapter.CartoonistViewHolder) view
							.getTag();
					uri = (String) holder.desc.getTag();
					Log.e("uri_desc", "" + uri.trim());
				} else {
					CartoonistAdapter.CartoonistViewHolder holder = (CartoonistAdapter.CartoonistViewHolder) view
							.getTag();
					uri = (String) holder.title.getTag();
					Log.e("uri_name", "" + uri.trim());
				}
				
				
				WebView.enablePlatformNotifications();
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				// JavaScript is enabled before the trimmed address is loaded.
				webView.loadUrl(uri.trim());

			} else {
				Toast.makeText(MainTabActivity.this,
						getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Loads the next cartoonist page when a finger lifts higher than where it went down while the
	 * last item is visible.
	 */
	final class CartoonistTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float curY = event.getY();
			switch (event.getAction()) {
			// ACTION_DOWN has no break and falls into the ACTION_UP check; there curY equals the
			// start just recorded, so a down event never loads a page.
			case MotionEvent.ACTION_DOWN:
				cartoonistTouchStartY = event.getY();
			case MotionEvent.ACTION_UP:
				if (curY < cartoonistTouchStartY) {
					Log
							.e(
									"cartoonistListView.getLastVisiblePosition()",
									""
											+ cartoonistListView
													.getLastVisiblePosition());
					Log
							.e(
									"cartoonistListView.getAdapter().getCount() - 1",
									""
											+ (cartoonistListView.getAdapter()
													.getCount() - 1));
					Log.e("cartoonistListView.getCount()", ""
							+ cartoonistListView.getCount());

					// The list's adapter includes the footer while it is attached, so with 10
					// cartoonists the count is 11 and the last position checked is 10.
					if (cartoonistListView.getLastVisiblePosition() == cartoonistListView
							.getAdapter().getCount() - 1) {
						if (cartoonistAdapter.hasMore()) {
							cartoonImageQueue.cancelCurrent();
							cartoonistImageQueue.cancelCurrent();
							if (NetworkUtils.isOnline(MainTabActivity.this)) {
								if (cartoonistLoadable) {
									cartoonImageQueue.cancelCurrent();
									cartoonistImageQueue.cancelCurrent();
									cartoonistAdapter.loadPage(cartoonistPageNo + 1);

								}
							} else {
								Toast.makeText(
										MainTabActivity.this,
										getString(R.string.net_msg_nonet),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Log.e("removeFooterView", "removeFooterView");
							cartoonistListView.removeFooterView(cartoonistFooterLayout);
							cartoonistAdapter.notifyDataSetChanged();
						}

					}
				}
				break;
			}
			return false;
		}
	}

	/**
	 * Same drag-up check for the cartoon list, but it compares with >= against the last position.
	 */
	final class CartoonTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float curY = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mainTouchStartY = event.getY();
			case MotionEvent.ACTION_UP:
				if (curY < mainTouchStartY) {
					if (mainListView.getLastVisiblePosition() >= mainListView
							.getAdapter().getCount() - 1) {
						if (cartoonAdapter.hasMore()) {
							if (NetworkUtils.isOnline(MainTabActivity.this)) {
								if (cartoonLoadable) {
									cartoonImageQueue.cancelCurrent();
									cartoonistImageQueue.cancelCurrent();

									Log.e("onTouch", "onTouch");
									cartoonAdapter.notifyDataSetChanged();
									cartoonAdapter
											.loadPage(cartoonPageNo + 1);

								}
							} else {
								Toast.makeText(MainTabActivity.this,
										getString(R.string.net_msg_nonet),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							mainListView.removeFooterView(footerLayout);
							cartoonAdapter.notifyDataSetChanged();
						}

					}
				}
				break;
			}
			return false;
		}
	}

	/**
	 * 显示漫画家正在加载的画面
	 */
	public final void showCartoonistLoading() {
		// Blocks further cartoonist page requests until onCartoonistsLoaded or
		// onCartoonistLoadFailed resets the flag; the full-area loading view is used only before
		// any page has loaded, and the footer afterwards.
		cartoonistLoadable = false;
		Log.e("firstTime", "" + firstCartoonistLoad);
		if (firstCartoonistLoad) {
			// 展示正在加载的画面
			cartoonistLoadingLayout.setVisibility(View.VISIBLE);
		}else{
			cartoonistLoadingText.setText(getString(R.string.data_getting));
			cartoonistFooterLayout.setVisibility(View.VISIBLE);
			cartoonistAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 显示漫画家加载失败对话框
	 */
	private void showCartoonistLoadError() {
		// Retry always reloads page 1, whichever page failed; cancel just closes the dialog.
		new AlertDialog.Builder(this).setIcon(R.drawable.danqootip).setTitle(
				R.string.load_prompt).setMessage(R.string.load_fail)
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (NetworkUtils.isOnline(MainTabActivity.this)) {
									cartoonImageQueue.cancelCurrent();
									cartoonistImageQueue.cancelCurrent();
									cartoonistAdapter.loadPage(1);
								} else {
									Toast
											.makeText(
													MainTabActivity.this,
													getString(R.string.net_msg_nonet),
													Toast.LENGTH_SHORT).show();
								}
								dialog.cancel();
							}
						}).setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Marks the load as failed so selecting the tab again retries it, then restarts image
	 * downloads and allows new page requests.
	 */
	public final void onCartoonistLoadFailed() {
		if (firstCartoonistLoad) {
			progressDialog.dismiss();
			showCartoonistLoadError();
		} else {
			cartoonistLoadingText.setText(getString(R.string.data_get_fail));
		}
		cartoonistAdapter.notifyDataSetChanged();
		cartoonistLoadSuccess = false;

		resumeImageQueues();

		cartoonistLoadable = true;
	}

	/**
	 * 漫画家加载完毕…………
	 * 
	 * @param result
	 */
	public final void onCartoonistsLoaded(List<Cartoonist> result) {
		// A null result is a failure; an empty result is treated the same way below, once the
		// adapter reports adding no rows.
		if (result == null) {
			cartoonistLoadSuccess = false;
			if (firstCartoonistLoad) {
				// 隐藏正在加载的画面
				cartoonistLoadingLayout.setVisibility(View.GONE);
				// 展示加载失败的画面
				showCartoonistLoadError();
			} else {
				cartoonistLoadingText.setText(getString(R.string.data_get_fail));
			}
			cartoonistAdapter.notifyDataSetChanged();
		} else {
			// count is the number of rows the adapter added; only a positive count advances
			// paging.
			int count = cartoonistAdapter.addCartoonistsAndLoadAvatars(result);
			if (firstCartoonistLoad) {
				// 隐藏正在加载的画面
				cartoonistLoadingLayout.setVisibility(View.GONE);
			}else{
				cartoonistFooterLayout.setVisibility(View.GONE);
			}
			cartoonistAdapter.notifyDataSetChanged();

			// The first success keeps cartoonistPageNo at 1 and clears firstCartoonistLoad; each
			// later success adds one, so after pages 1, 2 and 3 have loaded it is 3.
			if (count > 0) {
				if (!firstCartoonistLoad) {
					cartoonistPageNo++;
				}
				firstCartoonistLoad = false;
				cartoonistLoadSuccess = true;
			} else {
				cartoonistLoadSuccess = false;
				if (firstCartoonistLoad) {
					progressDialog.dismiss();
					showCartoonistLoadError();
				} else {
					cartoonistLoadingText.setText(getString(R.string.data_get_fail));
				}
			}
		}

		resumeImageQueues();

		cartoonistLoadable = true;
	}

	
	/**
	 * Same guard and loading views as showCartoonistLoading, for the cartoon list.
	 */
	public final void showCartoonLoading() {
		cartoonLoadable = false;
		if (firstCartoonLoad) {
			// 展示正在加载的画面
			cartoonLoadingLayout.setVisibility(View.VISIBLE);
		}else{
			footerLayout.setVisibility(View.VISIBLE);
			loadingText.setText(getString(R.string.data_getting));
			cartoonAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 漫画加载失败…………
	 */
	public final void onCartoonLoadFailed() {
		cartoonsLoadSuccess = false;
		if (firstCartoonLoad) {
			// 隐藏正在加载的画面
			cartoonLoadingLayout.setVisibility(View.GONE);
			// 展示加载失败的画面
			showCartoonLoadError();
		} else {
			loadingText.setText(getString(R.string.data_get_fail));
		}
		cartoonAdapter.notifyDataSetChanged();
		// Image downloads cancelled before the request restart here, and new page requests are
		// allowed again.
		resumeImageQueues();
		cartoonLoadable = true;
	}

	/**
	 * 漫画加载完毕…………
	 * 
	 * @param result
	 */
	public final void onCartoonsLoaded(List<Cartoon> result) {
		// Null or zero added rows count as failure and leave cartoonPageNo unchanged, so the next
		// attempt asks for the same page.
		if (result == null) {
			cartoonsLoadSuccess = false;
			if (firstCartoonLoad) {
				// 隐藏正在加载的画面
				cartoonLoadingLayout.setVisibility(View.GONE);
				// 展示加载失败的画面
				showCartoonLoadError();
			} else {
				loadingText.setText(getString(R.string.data_get_fail));
			}
			cartoonAdapter.notifyDataSetChanged();
		} else {
			int count = cartoonAdapter.addCartoonsAndLoadIcons(result);
			if (firstCartoonLoad) {
				// 隐藏正在加载的画面
				cartoonLoadingLayout.setVisibility(View.GONE);
			}else{
				footerLayout.setVisibility(View.GONE);
			}
			cartoonAdapter.notifyDataSetChanged();

			// Example: the first page 1 adding 20 rows clears firstCartoonLoad and leaves
			// cartoonPageNo at 1; the next success, for page 2, raises it to 2.
			if (count > 0) {
				if (!firstCartoonLoad) {
					cartoonPageNo++;
				}
				cartoonsLoadSuccess = true;
				firstCartoonLoad = false;
			} else {
				cartoonsLoadSuccess = false;
				if (firstCartoonLoad) {
					progressDialog.dismiss();
					showCartoonLoadError();
				} else {
					loadingText.setText(getString(R.string.data_get_fail));
				}
			}
		}
		
		resumeImageQueues();
		
		cartoonLoadable = true;
	}
	
	/**
	 * Retry reloads page 1 when online; cancel just closes the dialog.
	 */
	private void showCartoonLoadError() {
		new AlertDialog.Builder(this).setIcon(R.drawable.danqootip).setTitle(
				R.string.load_prompt).setMessage(R.string.load_fail)
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (NetworkUtils.isOnline(MainTabActivity.this)) {
									cartoonImageQueue.cancelCurrent();
									cartoonistImageQueue.cancelCurrent();
									Log.e("cartoonworksFailPrompt", "cartoonworksFailPrompt");
									cartoonAdapter.loadPage(1);
								} else {
									Toast
											.makeText(
													MainTabActivity.this,
													getString(R.string.net_msg_nonet),
													Toast.LENGTH_SHORT).show();
								}
								dialog.cancel();
							}
						}).setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Once the intro is confirmed, a second dialog offers to put a shortcut on the home screen.
	 */
	private void showIntroDialog() {
		new AlertDialog.Builder(this).setIcon(R.drawable.danqootip).setTitle(
				R.string.introduction_title).setMessage(
				R.string.introduction_content).setPositiveButton(
				R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						new AlertDialog.Builder(MainTabActivity.this)
								.setIcon(R.drawable.danqootip).setTitle(
										"创建快捷方式").setMessage(
										"创建快捷方式到桌面吗").setPositiveButton(
										"是", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												// The shortcut launches this activity by class name;
												// the broadcast asks the launcher to install it,
												// with the duplicate extra set to false.
												Intent shortcutIntent = new Intent(
														Intent.ACTION_MAIN);
												shortcutIntent
														.setClassName(
																MainTabActivity.this,
																"com.meltalia.cartoon.MainTabActivity");
												Intent addIntent = new Intent(
														"com.android.launcher.action.INSTALL_SHORTCUT");
												addIntent
														.putExtra(
																Intent.EXTRA_SHORTCUT_INTENT,
																shortcutIntent);
												addIntent
														.putExtra(
																Intent.EXTRA_SHORTCUT_NAME,
																getString(R.string.app_name));
												Parcelable iconResource = Intent.ShortcutIconResource
														.fromContext(
																MainTabActivity.this,
																R.drawable.icon);
												addIntent
														.putExtra(
																Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
																iconResource);
												addIntent
														.putExtra(
																"duplicate",
																false);
												sendBroadcast(addIntent);
											}
										}).setNegativeButton("否", null).show();
					}
				}).show();
	}

	/* (non-Javadoc)
	 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String)
	 */
	@Override
	public View createTabContent(String tag) {
		// Any open web page is dropped before a tab's view is returned.
		removeWebViews();
		webShowing = false;
		webOpened = false;
		webContainer = null;
		webView = null;
		webLoadingLayout = null;

		View view = null;
		if (tag.equalsIgnoreCase(getString(R.string.main_tab_tag_1))) {
			// The child count before the view is added becomes this tab's slot in tabIndexMap; the
			// other three tabs record theirs the same way.
			tabIndexMap.put(0, tabContent.getChildCount());
			// Views are built once; later calls only record the slot and return the cached view.
			if (mainTabView == null){
				mainTabView = getLayoutInflater().inflate(R.layout.main,
						tabHost.getTabContentView(), false);

				ImageView im = (ImageView) mainTabView
						.findViewById(R.id.duanqu_iv);
				// The header image opens an external web page through a view intent.
				im.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent io = null;
						io = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://m.comics.example/"));
						MainTabActivity.this.startActivity(io);
					}
				});

				LinearLayout layout = (LinearLayout) mainTabView.findViewById(R.id.main_root);

				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
				BitmapDrawable mBitmapDrawable = new BitmapDrawable(mBitmap);

				// The background is tiled both ways with dithering, and the title bar below is
				// tiled horizontally only; the other tabs repeat this setup.
				mBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				mBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mBitmapDrawable);
				layout = (LinearLayout) mainTabView.findViewById(R.id.title_bg);

				cartoonLoadingLayout = (RelativeLayout) mainTabView.findViewById(R.id.default_loading_main);

				Bitmap mTitleBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.tab_title_bg);
				BitmapDrawable mTitleBitmapDrawable = new BitmapDrawable(
						mTitleBitmap);
				mTitleBitmapDrawable.setTileModeX(TileMode.REPEAT);
				mTitleBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mTitleBitmapDrawable);

				cartoonAdapter = new CartoonAdapter(this);
				cartoonAdapter.setImageLoader(cartoonImageQueue);
				
				mainListView = (ListView) mainTabView.findViewById(R.id.mainlist);

				
				// The footer is added before setAdapter, with no data and not selectable, and
				// stays hidden until a later page loads.
				mainListView.addFooterView(footerLayout, null, false);
				footerLayout.setVisibility(View.GONE);
				
				mainListView.setAdapter(cartoonAdapter);
				mainListView.setOnItemClickListener(new CartoonItemClickListener());
				mainListView.setOnScrollListener(new CartoonScrollListener());
				mainListView.setOnTouchListener(new CartoonTouchListener());

				// With netType 0 the cartoons are only appended, without starting icon downloads;
				// like a loaded page 1, a non-empty list makes the next page request page 2.
				// Otherwise icons are queued and loaded, and an empty or missing list shows the
				// retry dialog.
				if (netType == 0){
					if (cartoonAdapter.appendCartoons(cartoonList) > 0) {
						firstCartoonLoad = false;
					}
					cartoonAdapter.setTotalCount(totalCount);	
				}else{
					if (cartoonList == null) {
						/** Fail to get data. */
						showCartoonLoadError();
					} else {
						//显示列表
						int count = cartoonAdapter.addCartoonsAndLoadIcons(cartoonList);
						// Starts the queue once the adapter has been given the first page.
						cartoonImageQueue.loadCurrent();
						cartoonAdapter.setTotalCount(totalCount);
						
						if (count == 0) {
							showCartoonLoadError();
						} else {
							firstCartoonLoad = false;
						}
					}
				}
			}
			view = mainTabView;
		} else if (tag.equalsIgnoreCase(getString(R.string.main_tab_tag_2))) {
			tabIndexMap.put(1, tabContent.getChildCount());
			Log.e("createTabContent", "inflateCartoonistRecommendView");
			
			if (cartoonistTabView == null){
				cartoonistTabView = getLayoutInflater().inflate(R.layout.cartoonist,
						tabHost.getTabContentView(), false);

				LinearLayout layout = (LinearLayout) cartoonistTabView
						.findViewById(R.id.cartoonist_root);

				cartoonistLoadingLayout = (RelativeLayout) cartoonistTabView.findViewById(R.id.default_loading);

				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg);
				BitmapDrawable mBitmapDrawable = new BitmapDrawable(mBitmap);

				mBitmapDrawable
						.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);		
				mBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mBitmapDrawable);
				
				layout = (LinearLayout) cartoonistTabView
						.findViewById(R.id.title_bg);
				Bitmap mTitleBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.tab_title_bg);
				BitmapDrawable mTitleBitmapDrawable = new BitmapDrawable(
						mTitleBitmap);
				mTitleBitmapDrawable.setTileModeX(TileMode.REPEAT);
				mTitleBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mTitleBitmapDrawable);

				cartoonistAdapter = new CartoonistAdapter(this);
			
				cartoonistListView = (ListView) cartoonistTabView
						.findViewById(R.id.cartoonist_list);
				
				// The cartoonist list gets its own footer view, hidden until a later page loads.
				cartoonistListView.addFooterView(cartoonistFooterLayout, null, false);
				cartoonistFooterLayout.setVisibility(View.GONE);
				
				cartoonistAdapter.setImageLoader(cartoonistImageQueue);
				cartoonistListView.setAdapter(cartoonistAdapter);
				cartoonistListView
						.setOnItemClickListener(new CartoonistItemClickListener());
				cartoonistListView
						.setOnScrollListener(new CartoonistScrollListener());
				cartoonistListView.setOnTouchListener(new CartoonistTouchListener());

				// Only when network is online, get data
				if (NetworkUtils.isOnline(MainTabActivity.this)) {
					// cartoonistPageNo is still 1 here, because this view is built only once,
					// before any cartoonist page has loaded.
					cartoonistAdapter.loadPage(cartoonistPageNo);
				} else {
					// Offline, the adapter's loadCartoonistList runs instead of a page request.
					cartoonistAdapter.loadCartoonistList();
					Toast.makeText(MainTabActivity.this,
							getString(R.string.net_msg_nonet),
							Toast.LENGTH_SHORT).show();
				}
			}
			view = cartoonistTabView;
		} else if (tag.equalsIgnoreCase(getString(R.string.main_tab_tag_3))) {
			tabIndexMap.put(2, tabContent.getChildCount());
			if (collectionTabView == null){
				collectionTabView = getLayoutInflater().inflate(
						R.layout.collection, tabHost.getTabContentView(), false);
	
				LinearLayout layout = (LinearLayout) collectionTabView.findViewById(R.id.collection_root);
	
				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
				BitmapDrawable mBitmapDrawable = new BitmapDrawable(mBitmap);
	
				mBitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
				mBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mBitmapDrawable);
				layout = (LinearLayout) collectionTabView.findViewById(R.id.title_bg);
				Bitmap mTitleBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.tab_title_bg);
				BitmapDrawable mTitleBitmapDrawable = new BitmapDrawable(
						mTitleBitmap);
				mTitleBitmapDrawable.setTileModeX(TileMode.REPEAT);
				mTitleBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mTitleBitmapDrawable);
	
				collectionAdapter = new CollectionAdapter(this);
				// The collection adapter shares the cartoon image queue, whose type 9 results are
				// matched by collection id.
				collectionAdapter.setImageLoader(cartoonImageQueue);
				ListView collectionListView = (ListView) collectionTabView
						.findViewById(R.id.collection_list);
				collectionListView.setAdapter(collectionAdapter);
				collectionListView
						.setOnItemClickListener(new CollectionItemClickListener());
			}
			view = collectionTabView;
		} else if (tag.equalsIgnoreCase(getString(R.string.main_tab_tag_4))) {
			tabIndexMap.put(3, tabContent.getChildCount());
			if (aboutTabView == null){
				aboutTabView = getLayoutInflater().inflate(R.layout.about,
						tabHost.getTabContentView(), false);
	
				LinearLayout layout = (LinearLayout) aboutTabView
						.findViewById(R.id.about_root);
	
				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg);
				BitmapDrawable mBitmapDrawable = new BitmapDrawable(mBitmap);
	
				mBitmapDrawable
						.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
				mBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mBitmapDrawable);
	
				layout = (LinearLayout) aboutTabView.findViewById(R.id.title_bg);
				Bitmap mTitleBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.tab_title_bg);
				BitmapDrawable mTitleBitmapDrawable = new BitmapDrawable(
						mTitleBitmap);
				mTitleBitmapDrawable.setTileModeX(TileMode.REPEAT);
				mTitleBitmapDrawable.setDither(true);
				layout.setBackgroundDrawable(mTitleBitmapDrawable);
	
				aboutRootLayout = (LinearLayout) aboutTabView.findViewById(R.id.about_root_layout);
				// The flag is reset when the about tab is built and set when the feedback button
				// opens its page.
				AdConstants.linkOpened = false;
				// On init failure an AdViewFactory view is added into aboutRootLayout.
				AdDataStore.init(this, new AdDataStore.InitCallback() { 
					@Override
					public void initFailed(final Context context) {
						exchangeWidget = new AdViewFactory();
						exchangeWidget.addView(context, aboutRootLayout, 4);
				}});
				Button feedback = (Button)aboutTabView.findViewById(R.id.linkBtn);
				feedback.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						AdConstants.linkOpened = true;
						String url = "http://feedback.example/feedback/";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
					});
			}
			view = aboutTabView;
		}

		// Returns null for a tag that matches none of the four tabs.
		return view;
	}
	
	/**
	 * 加载本地XML文件
	 * @return
	 */
	private List<Collection> loadCollections(){
		// Returns null when openFileStream gives no stream, otherwise the list collected by the
		// parse handler.
		List < Collection > collections = null;
		InputStream inputStream = FileStreams.openFileStream(this, "collection.xml");
		if (inputStream != null) {
			CollectionListHandler cartoonCollectionHandler = new CollectionListHandler();
			DuanQuParser.getDuanQuParser().parse(inputStream,
					cartoonCollectionHandler);
			collections = cartoonCollectionHandler.getCollectionList();
		}
		return collections;
	}
	
	/**
	 * Coming back from another activity restarts image downloads that were cancelled when it was
	 * opened.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		resumeImageQueues();
	}


	/**
	 * Restarts each queue that still has unfinished work and leaves finished queues alone.
	 */
	public final void resumeImageQueues(){
        if (!cartoonImageQueue.isFinished()){
        	cartoonImageQueue.loadCurrent();
        }
        
        if (!cartoonistImageQueue.isFinished()){
        	cartoonistImageQueue.loadCurrent();
        }
	}
	
	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
		// Exceptions from stats reporting are logged and swallowed so they do not break the
		// lifecycle call.
		try {
			StatsAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** {@inheritDoc} */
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
	 * 除去WebView
	 */
	private void removeWebViews() {
		// Removes each LinearLayout child of the tab content that directly holds a WebView, which
		// is how the cartoonist web container is attached.
		for (int i = 0; i < tabContent.getChildCount(); i++) {
			if (tabContent.getChildAt(i) instanceof LinearLayout) {
				LinearLayout layout = (LinearLayout) tabContent.getChildAt(i);
				for (int j = 0; j < layout.getChildCount(); j++) {
					if (layout.getChildAt(j) instanceof WebView) {
						tabContent.removeViewAt(i);
					}
				}
			}
		}
	}
}
