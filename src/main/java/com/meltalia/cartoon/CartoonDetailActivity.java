/*
 * Shows one cartoon's detail screen. It reads the intent extras, then checks collection.xml to
 * choose which buttons are visible and which tag they carry. It fetches the detail record over
 * HTTP in a background UserTask and then queues the cover and icon downloads; their callback saves
 * the cover to storage and displays it. Every button shares one listener that dispatches on the
 * button's tag. The fields detail and detailLoading are shared between the request task, the click
 * tasks and the cover callback, so a click that arrives before detail is set is deferred by a
 * polling task.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meltalia.application.Configuration;
import com.meltalia.application.UserTask;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.FileStorage;
import com.meltalia.download.FileStreams;
import com.meltalia.download.HttpClientFactory;
import com.meltalia.download.ItemCallback;
import com.meltalia.download.NetworkUtils;
import com.meltalia.data.Collection;
import com.meltalia.data.CartoonDetail;
import com.meltalia.data.CartoonDetailHandler;
import com.meltalia.data.CollectionListHandler;
import com.meltalia.data.DuanQuParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CartoonDetailActivity extends Activity {

	private Button readOnlineButton;
	private Button downloadButton;
	private Button readOnlineOnlyButton;
	private ButtonClickListener buttonClickListener;

	private ImageView coverView;
	private DownloadQueue imageLoader;
	private RelativeLayout loadingView;

	/**
	 * Set only by the request task, after an HTTP 200 response is parsed. It stays null after a
	 * failed request, an exception, or when offline, because the request never runs then. It is
	 * volatile so the polling click task sees the write.
	 */
	volatile CartoonDetail detail;
	// True while the detail request runs; the click task stops waiting once it is false.
	volatile boolean detailLoading;
	/**
	 * Taken from the "icon-uri" extra. It is queued as the COVER_ICON download and copied into the
	 * Collection returned by the download dialog.
	 */
	String iconUri;
	/**
	 * Assigned only in the cover callback after the cover bytes are saved. A download confirmed
	 * before that callback runs puts null into collection.coverLocalPath.
	 */
	String coverLocalPath;	
	
	//动趣网主图标id
    private int collectionId;
    String title;
    String desc;
    String author;
    
  //装全文详情界面的layout
	private LinearLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartoondetail);

		
		
		this.loadingView=(RelativeLayout)findViewById(R.id.default_loading);
		// Hidden only in the request task's onPostExecute. When the device is offline the request
		// is never started, so the loading view stays visible.
		this.loadingView.setVisibility(View.VISIBLE);
		
		// Initialize the icon downloader associated with this activity
        this.imageLoader = new DownloadQueue(this, null, new  CoverLoadListener());
      
        
        
        this.coverView=(ImageView)findViewById(R.id.cartoondetail_cover);
		

		//获取平铺位图资源
		Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
        //设置新的位图图形，并设置params
        BitmapDrawable backgroudIcon = new BitmapDrawable(iconBitmap);
        // REPEAT on both axes tiles the bg bitmap across the whole layout instead of stretching
        // one copy.
        backgroudIcon.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        backgroudIcon.setDither(true);
       
        layout=(LinearLayout)findViewById(R.id.cartoondetailLayout);
        layout.setBackgroundDrawable(backgroudIcon);
		
		
		// Initialize the button click listener for the mode switching button
        this.buttonClickListener = new ButtonClickListener();
		this.readOnlineButton = (Button) findViewById(R.id.readonline_btn);
		this.readOnlineButton.setOnClickListener(this.buttonClickListener);
		// Clicks are dispatched by comparing the view's tag with these string resources, ignoring
		// case, not by view id. Changing a tag changes what the button does.
		this.readOnlineButton.setTag(this.getString(R.string.btn_readonline));

		this.downloadButton = (Button) findViewById(R.id.download_btn);
		this.downloadButton.setOnClickListener(this.buttonClickListener);
		this.downloadButton.setTag(this.getString(R.string.btn_download));

		this.readOnlineOnlyButton = (Button)findViewById(R.id.readonline_btn_only);
		// This button gets a tag only further down: btn_readonline when the id is in the
		// collection list, and btn_read when its download is finished.
		this.readOnlineOnlyButton.setOnClickListener(this.buttonClickListener);
		
        
		this.iconUri= this.getIntent().getStringExtra("icon-uri");
		//获取详情参数
		this.collectionId = this.getIntent().getIntExtra("id",0);
        this.title = this.getIntent().getStringExtra("title");
        this.desc=this.getIntent().getStringExtra("desc");
        this.author=this.getIntent().getStringExtra("author");
        Log.e("author----------", ""+this.author);
        
        
        
        
        //判断是否收藏了
		int changeMode=0;
		// If collection.xml cannot be opened, the stream is null, changeMode stays 0 and the
		// download and read-online buttons stay as laid out.
		int tempId = this.collectionId;
		InputStream inputStream = null;
		inputStream = FileStreams.openFileStream(
					this.getBaseContext(), "collection.xml");
		if(inputStream!=null){
			CollectionListHandler collectionListHandler = new CollectionListHandler();
		    DuanQuParser parser = DuanQuParser.getDuanQuParser();
		    parser.parse(inputStream, collectionListHandler);
			if (collectionListHandler.isInList(tempId)) {
				changeMode=1;
			}
		}

		// An item already in the collection has no download option, so the two normal buttons are
		// replaced by the single read button.
		if (changeMode==1) {
			this.downloadButton.setVisibility(View.GONE);
			this.readOnlineButton.setVisibility(View.GONE);
			this.readOnlineOnlyButton.setVisibility(View.VISIBLE);
			
			this.readOnlineOnlyButton.setTag(this.getString(R.string.btn_readonline));
			

		}
		
		//这段代码检查是否下载完成
		if (isDownloadFinished( this.collectionId)) {
			// A finished download overrides the tag to btn_read. Its click branch opens the local
			// copy and needs neither the network nor detail.
			this.readOnlineOnlyButton.setBackgroundResource(R.drawable.button_read);
			this.readOnlineOnlyButton.setTag(this.getString(R.string.btn_read));
		}

		// Start loading the detail info.
		if(NetworkUtils.isOnline(this) ==true){
			try {
				// Set before execute() so that a click arriving before doInBackground starts still
				// waits, instead of seeing false and acting on a null detail.
				detailLoading = true;
				new UserTask<Object, Object, Object>() {

					@Override
					public Object doInBackground(Object... params) {
						// This runs on the background thread. The click listener polls this field
						// until it becomes non-null or detailLoading turns false.
						detail = null;
						// A new client is created for each request, and its connection manager is
						// shut down in the finally block.
						HttpClient client = new HttpClientFactory().createClient(CartoonDetailActivity.this);
						ApiUrls.getInstance();
						String uri = ApiUrls
								.getCartoonWorksDetailUrl(collectionId);
						HttpGet method = new HttpGet(uri);
						try {
							CartoonDetailHandler detailHandler = new CartoonDetailHandler();
							HttpResponse response = client.execute(method);
							// A non-200 status throws nothing and leaves detail null, so
							// onPostExecute shows the detail_load_fail toast.
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								HttpEntity entity = response.getEntity();
								InputStream input = entity.getContent();
								DuanQuParser.getDuanQuParser()
										.parse(input, detailHandler);
								detail = detailHandler.getDetail();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							client.getConnectionManager().shutdown();
							// Cleared in finally so the click task's wait loop ends on success,
							// failure or exception. detail is written before this flag, so a
							// poller that sees false also sees the final detail.
							detailLoading = false;
						}
						return detail;
					}

					@Override
					public void onPostExecute(Object result) {
						super.onPostExecute(result);
						loadingView.setVisibility(View.GONE);
						if (result == null) {
							Toast.makeText(CartoonDetailActivity.this,
									CartoonDetailActivity.this
											.getString(R.string.detail_load_fail),Toast.LENGTH_SHORT).show();
						} else {
							// Both items use position 0 and differ only by type. The callback
							// displays and saves only COVER_IMAGE; the icon bytes are decoded and
							// then dropped.
							imageLoader.addItem(detail.coverUri, 0,
									CoverLoadListener.COVER_IMAGE);
							imageLoader.addItem(iconUri, 0,
									CoverLoadListener.COVER_ICON);
							imageLoader.loadCurrent();
						}
					}
				}.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Toast.makeText(CartoonDetailActivity.this, this.getString(R.string.net_msg_nonet),Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
     * Listener used to process cover and icon load updates
     */
    final class CoverLoadListener implements ItemCallback {

    	/** Image */
    	public static final int COVER_IMAGE = 4;
    	/**
    	 * Type marker for the icon download. onItemLoaded takes no action for this type.
    	 */
    	public static final int COVER_ICON = 3;
    	
		@Override
		public void onItemLoaded(int position, int type, Object data) {
			// The callback treats data as an image byte array. If decoding fails, the bitmap is
			// null and nothing is saved or shown.
			byte[] array=(byte[]) data;
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(array));
			if (bitmap!=null && type == COVER_IMAGE) {
				
				//设置封面图片本地路径
				int lastSlash = CartoonDetailActivity.this.detail.coverUri.lastIndexOf("/");
				// The file name is the text after the last slash, so "a/b/cover.jpg" gives
				// "cover.jpg". With no slash, lastIndexOf returns -1 and the whole URI is kept.
				String file  = CartoonDetailActivity.this.detail.coverUri.substring(lastSlash + 1);
		    	FileStorage.saveBytes(Configuration.getCartoonWorksDetailCoverLocalDirectory(detail.id),file,array);
		    	// Read right after saveBytes, so the value depends on the state that call leaves
		    	// in FileStorage.
		    	CartoonDetailActivity.this.coverLocalPath = FileStorage.getRelativePath();
		    	
				CartoonDetailActivity.this.coverView.setImageBitmap(bitmap);
				
			}
		}

	}

	/**
	 * One instance serves all three buttons, and it chooses the action from the clicked view's
	 * tag.
	 */
	final class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			try {
				// If the details have not arrived, a task polls every 100 ms until detail is set or
				// the request has ended without it (or never ran, offline), then runs the same
				// dispatch as the branch below.
				if (detail == null) {
					
					new UserTask<Object,Object,Object>(){

						@Override
						public Object doInBackground(Object... params) {
							// Exits as soon as detail is set or the request has ended. When
							// offline, detailLoading is already false, so the loop does not run at
							// all.
							while(detail == null && detailLoading){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
								return 0;
						}
						@Override
						public void onPostExecute(Object result) {
							super.onPostExecute(result);
							
							String tag = (String) view.getTag();
							if (tag.equalsIgnoreCase(CartoonDetailActivity.this
									.getString(R.string.btn_readonline))) {
								
								if(NetworkUtils.isOnline(CartoonDetailActivity.this)!=true){
									Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.net_msg_nonet),Toast.LENGTH_SHORT).show();
								}else if(CartoonDetailActivity.this.detail == null){
									Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.detail_load_fail),Toast.LENGTH_SHORT).show();
								}else{
									Intent intent = new Intent(
											CartoonDetailActivity.this,
											BrowserActivity.class);
									intent.putExtra("title", CartoonDetailActivity.this.title);
									intent.putExtra("author", CartoonDetailActivity.this.author);
									// The browser receives labelorigin 2 and position 1. origin is
									// 1 if this id's download is finished in collection.xml,
									// otherwise 2.
									intent.putExtra("id", CartoonDetailActivity.this.detail.id);
									intent.putExtra("maxindex",
											CartoonDetailActivity.this.detail.maxindex);
									intent.putExtra("labelorigin", 2);
									if(CartoonDetailActivity.this.isDownloadFinished(CartoonDetailActivity.this.detail.id)){
										intent.putExtra("origin", 1);
									}else{
										//在线阅读origin为2
										intent.putExtra("origin", 2);
									}
									
									//在此跳页
									intent.putExtra("position", 1);
									
									CartoonDetailActivity.this.startActivity(intent);
									CartoonDetailActivity.this.finish();
								}
							} else if (tag.equalsIgnoreCase(CartoonDetailActivity.this
									.getString(R.string.btn_download))) {
								
								if(NetworkUtils.isOnline(CartoonDetailActivity.this)!=true){
									Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.net_msg_nonet),Toast.LENGTH_SHORT).show();
								}else if (!FileStorage.isMounted()) {
									Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.insert_sdcard),Toast.LENGTH_LONG).show();
								} else if(CartoonDetailActivity.this.detail == null){
									Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.detail_load_fail),Toast.LENGTH_SHORT).show();
								} else {
									

									// The confirmation message is detail.size placed between the
									// detail_file and detail_load strings.
									String detailLoad = CartoonDetailActivity.this.getString(R.string.detail_file)
											+ CartoonDetailActivity.this.detail.size
											+ CartoonDetailActivity.this.getString(R.string.detail_load);
									new AlertDialog.Builder(CartoonDetailActivity.this).setIcon(R.drawable.danqootip).setTitle(R.string.duanqu_title)
											.setMessage(detailLoad).setPositiveButton(R.string.btn_load,
													new DialogInterface.OnClickListener() {
							
														public void onClick(DialogInterface dialog,
																int which) {
															Collection collection = new Collection();
															collection.id = CartoonDetailActivity.this.detail.id;
															collection.title = CartoonDetailActivity.this.title;
															collection.desc = CartoonDetailActivity.this.desc;
															collection.iconUri = CartoonDetailActivity.this.iconUri;
															collection.currentLength = 0l;
															// The Collection starts with currentLength 0 of
															// totalLength 1, so it is passed on as not yet
															// downloaded.
															collection.totalLength = 1l;
															collection.coverLocalPath=CartoonDetailActivity.this.coverLocalPath;
															collection.author=CartoonDetailActivity.this.author;
												       
															ApiUrls.getInstance();
															String uri = ApiUrls
																	.getDownloadUrl(CartoonDetailActivity.this.detail.id);

															collection.uri = uri;
															
															Intent intent = new Intent(
																	CartoonDetailActivity.this,
																	MainTabActivity.class);
											    			   
															intent.putExtra("type", 1);
															intent.putExtra("collection",
																	collection);
															// MainTabActivity is not started here. The intent
															// only carries "type" 1 and the Collection back to
															// the caller as result data with code 1001, and
															// finish() then delivers it.
															CartoonDetailActivity.this.setResult(1001, intent);
															CartoonDetailActivity.this
															.finish();
														}
													}).setNegativeButton(
													R.string.btn_cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int which) {

														}
													}).show();
								
									
									
								}
							} else if (tag.equalsIgnoreCase(CartoonDetailActivity.this
									.getString(R.string.btn_read))) {
								// Reading a finished download sends origin 1 and labelorigin 1,
								// with no maxindex or position. It needs no detail, so it works offline.
								Intent intent = new Intent(
										CartoonDetailActivity.this,
										BrowserActivity.class);
								// Uses collectionId from the intent rather than detail.id, because
								// this deferred path can run with detail still null.
								intent.putExtra("id", CartoonDetailActivity.this.collectionId);
								intent.putExtra("title", CartoonDetailActivity.this.title);
								intent.putExtra("author", CartoonDetailActivity.this.author);
								Log.e("author++++++++++", ""+CartoonDetailActivity.this.author);
								intent.putExtra("origin", 1);
								intent.putExtra("labelorigin", 1);
								CartoonDetailActivity.this.startActivity(intent);
								CartoonDetailActivity.this.finish();
							}
						
							
						}
					}.execute();
				}  
				else{
				// Reached only when detail is already non-null, so the branches below read detail
				// fields without null checks.
				String tag = (String) view.getTag();
				if (tag.equalsIgnoreCase(CartoonDetailActivity.this
						.getString(R.string.btn_readonline))) {
					
					if(NetworkUtils.isOnline(CartoonDetailActivity.this)!=true){
						Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.net_msg_nonet),Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(
								CartoonDetailActivity.this,
								BrowserActivity.class);
						intent.putExtra("title", CartoonDetailActivity.this.title);
						intent.putExtra("author", CartoonDetailActivity.this.author);
						intent.putExtra("id", CartoonDetailActivity.this.detail.id);
						intent.putExtra("maxindex",
								CartoonDetailActivity.this.detail.maxindex);
						intent.putExtra("labelorigin", 2);
						// Same origin rule as the deferred branch: 1 for a finished download, 2
						// for online reading.
						if(isDownloadFinished(CartoonDetailActivity.this.detail.id)){
							intent.putExtra("origin", 1);
						}else{
							//在线阅读origin为2
							intent.putExtra("origin", 2);
						}
						
						//在此跳页
						intent.putExtra("position", 1);
						
						CartoonDetailActivity.this.startActivity(intent);
						CartoonDetailActivity.this.finish();
					}
				} else if (tag.equalsIgnoreCase(CartoonDetailActivity.this
						.getString(R.string.btn_download))) {
					
					if(NetworkUtils.isOnline(CartoonDetailActivity.this)!=true){
						Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.net_msg_nonet),Toast.LENGTH_SHORT).show();
					}else if (!FileStorage.isMounted()) {
						Toast.makeText(CartoonDetailActivity.this, CartoonDetailActivity.this.getString(R.string.insert_sdcard),Toast.LENGTH_LONG).show();
					} else {
						
	
						String detailLoad = CartoonDetailActivity.this.getString(R.string.detail_file)
								+ CartoonDetailActivity.this.detail.size
								+ CartoonDetailActivity.this.getString(R.string.detail_load);
						new AlertDialog.Builder(CartoonDetailActivity.this).setIcon(R.drawable.danqootip).setTitle(R.string.duanqu_title)
								.setMessage(detailLoad).setPositiveButton(R.string.btn_load,
										new DialogInterface.OnClickListener() {
				
											public void onClick(DialogInterface dialog,
													int which) {
												Collection collection = new Collection();
												collection.id = CartoonDetailActivity.this.detail.id;
												collection.title = CartoonDetailActivity.this.title;
												collection.desc = CartoonDetailActivity.this.desc;
												collection.iconUri = CartoonDetailActivity.this.iconUri;
												collection.currentLength = 0l;
												collection.totalLength = 1l;
												collection.coverLocalPath=CartoonDetailActivity.this.coverLocalPath;
												collection.author=CartoonDetailActivity.this.author;
									       
												
												
												ApiUrls.getInstance();
												String uri = ApiUrls
														.getDownloadUrl(CartoonDetailActivity.this.detail.id);

												collection.uri = uri;
												
												Intent intent = new Intent(
														CartoonDetailActivity.this,
														MainTabActivity.class);
												intent.putExtra("type", 1);
												intent.putExtra("collection",
														collection);
												CartoonDetailActivity.this.setResult(1001, intent);
												
												CartoonDetailActivity.this
														.finish();
												
											}
										}).setNegativeButton(
										R.string.btn_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {

											}
										}).show();
					
						
						
					}
				} else if (tag.equalsIgnoreCase(CartoonDetailActivity.this
						.getString(R.string.btn_read))) {
					Intent intent = new Intent(
							CartoonDetailActivity.this,
							BrowserActivity.class);
					// This path uses detail.id, whereas the deferred path uses collectionId; they
					// match whenever the server returns the requested id.
					intent.putExtra("id", CartoonDetailActivity.this.detail.id);
					intent.putExtra("title", CartoonDetailActivity.this.title);
					intent.putExtra("author", CartoonDetailActivity.this.author);
					Log.e("author++++++++++", ""+CartoonDetailActivity.this.author);
					intent.putExtra("origin", 1);
					intent.putExtra("labelorigin", 1);
					CartoonDetailActivity.this.startActivity(intent);
					CartoonDetailActivity.this.finish();
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {

		// Cancel any pending icon downloads
		this.imageLoader.cancelCurrent();

		super.onDestroy();
	}
	
	/**
	 * Reopens and parses collection.xml on every call. A missing file gives false, and so does an
	 * id that is not both in the list and finished.
	 */
	private boolean isDownloadFinished(int tempId){
		InputStream inputStream = null;
		inputStream = FileStreams.openFileStream(
					this.getBaseContext(), "collection.xml");
		
		if(inputStream!=null){
			CollectionListHandler collectionListHandler = new CollectionListHandler();
		    DuanQuParser parser = DuanQuParser.getDuanQuParser();
		    parser.parse(inputStream, collectionListHandler);
			if(collectionListHandler.isInListAndDownloadFinish(tempId))
				return true;
		}
		return false;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		try {
			// Analytics failures are caught and only printed, so they cannot break the lifecycle
			// callback.
			com.analytics.agent.StatsAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			com.analytics.agent.StatsAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
