/*
 * Shows a full-screen splash image and decides which cartoon list the main tab screen starts with.
 * On create it may clear cached files. When online, a background task fetches loading-image info
 * and its icon while the UI thread waits up to 3 seconds for a notify on iconLock; then a version
 * check runs, and its callback may show an update dialog before fetching the list from the
 * network. Offline, it parses a bundled asset list instead, while online a separate
 * TimeoutRunnable thread caps the whole wait and pauses its count while the update dialog is
 * showing. Every path that opens the main screen sets dataLoaded on the UI thread and keeps the
 * splash up at least 2 seconds before startMainActivity passes the list, totalCount and netType
 * and finishes.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.analytics.agent.StatsAgent;
import com.meltalia.application.UserTask;
import com.meltalia.dao.IntroductionDao;
import com.meltalia.data.Cartoon;
import com.meltalia.data.CartoonWorksListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.data.LoadingHandler;
import com.meltalia.data.LoadingInfo;
import com.meltalia.data.Version;
import com.meltalia.data.VersionHandler;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.BitmapScaler;
import com.meltalia.download.DownloadCallback;
import com.meltalia.download.SimpleDownloadTask;
import com.meltalia.download.FileStorage;
import com.meltalia.download.HttpClientFactory;
import com.meltalia.download.MemoryDataSink;
import com.meltalia.download.NetworkUtils;
import com.meltalia.download.RecordFiles;
import com.meltalia.download.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class LoadingActivity extends Activity {
	
	/**
	 * Sent to the main screen as "netType": the network and timeout paths set it to 1, the asset
	 * path to 0, and it keeps its default 0 until one of them runs.
	 */
	private int netType;
	
	private ImageView imageView;
	/**
	 * startTime is taken just before loading starts; each path that opens the main screen sets
	 * endTime and, if 2000 ms or less have passed, sleeps the rest on a background task, e.g. 1200
	 * ms elapsed gives an 800 ms sleep.
	 */
	long startTime;
	long endTime;
	
	/**
	 * Set on the UI thread once the 3-second wait for the icon ends; the loading-image task reads
	 * it before downloading, so no icon is fetched after the splash has moved on.
	 */
	private boolean timedOut = false;
    /**
     * The loading-image task calls notifyAll on it for each outcome it reaches in time, waking the
     * UI thread that waits on it for at most 3 seconds in onCreate.
     */
    private Object iconLock = new Object();
	/**
	 * The timeout thread waits on it while the update dialog is showing; each dialog outcome
	 * clears versionDialogShowing before notifying.
	 */
	Object versionLock = new Object();
	
    /**
     * Set as soon as downloadIcon returns, even when it returned null; onPostExecute then still
     * sets the default image.
     */
    private boolean iconLoaded = false;
    /**
     * Set just before a path opens the main screen or the upgrade service starts; the version
     * callbacks, startLoading, the network list path and the timeout check it first and do nothing
     * once it is set.
     */
    boolean dataLoaded = false;
	/**
	 * Volatile because it is written on the UI thread and read by the timeout thread between its
	 * sleeps.
	 */
	volatile boolean versionDialogShowing = false;
	/**
	 * Filled by the background parse of the network or asset list and sent to the main screen; it
	 * stays 0 when no list was parsed.
	 */
	private int totalCount;
	
    private Handler messageHandler = new Handler() {
    	public final void handleMessage(Message msg) {
    		dataLoaded = true;
    		endTime = System.currentTimeMillis();
    		// 启动画面至少显示2秒
    		if (endTime - startTime > 2000) {
    			startMainActivity(null);
    		} else {
    			new UserTask<Object, Object, Object>() {
    				public final Object doInBackground(
    						Object... params) {
    					try {
    						Thread.sleep(2000 - (endTime - startTime));
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					return 0;
    				}

    				public final void onPostExecute(
    						Object result) {
    					super.onPostExecute(result);
    					startMainActivity(null);
    				}

    			}.execute();	
    		}
    	};
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.logo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);

        imageView = (ImageView) findViewById(R.id.loadingImage);
        
        IntroductionDao introductionDao = new IntroductionDao(this);        
        Log.e("introductionDao.getFirstTime()", introductionDao.getFirstTime()+"");
        // When getFirstTime returns 0, files in internal storage and the Meltalia folder are deleted
        // before any loading starts.
        if(introductionDao.getFirstTime() == 0)
        {
        	//删除历史缓存
        	RecordFiles.deleteRecursively(this.getFilesDir().getPath());
        	
        	Log.e("getFilesDir().getPath()", this.getFilesDir().getPath()+"");
        	
            FileStorage.deleteRecursive("Meltalia");
        }
        introductionDao.close();
        // Taken after the cache cleanup, so deletion time does not count toward the 2-second
        // minimum.
        startTime = System.currentTimeMillis();
        if (NetworkUtils.isOnline(this)) {
            // Started before any request, so the 10-second cap covers the icon wait, the version
            // check and the list fetch; it runs only on this online path.
            TimeoutRunnable timeoutRunnable = new TimeoutRunnable();
            new Thread(timeoutRunnable).start();
        	//在网络正常情况下加载引导图片
        	new UserTask<Object, Object, Object>() {
        		@Override
        		public final Object doInBackground(
        				Object... params) {
        			// Holds the icon bytes; it stays null when the info request fails, the flag is
        			// 0 or the wait already ended, and onPostExecute then shows the default icon.
        			byte[] result = null;
        			LoadingHandler loadingHandler = new LoadingHandler();
        			
        			HttpClient httpClient = new HttpClientFactory().createClient(LoadingActivity.this);
        			HttpGet loadingPictureHttpGet = new HttpGet(ApiUrls.getInstance().getLoadPictureUrl());
        			InputStream inputStream = null;
        			try {
        				HttpResponse httpResponse = httpClient.execute(loadingPictureHttpGet);
        				if (httpResponse.getStatusLine().getStatusCode() == 200) {
        					HttpEntity entity = httpResponse.getEntity();
        					inputStream = entity.getContent();
        					// A non-200 status or an exception skips parsing, and the code below
        					// handles whatever getLoading then returns, including null.
        					DuanQuParser.getDuanQuParser().parse(inputStream, loadingHandler);
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        			} finally {
        				// Shutting down the connection manager in finally releases the client's
        				// connections whether the request succeeded, failed or threw.
        				httpClient.getConnectionManager().shutdown();
        			}
        			
        			LoadingInfo loadingInfo = loadingHandler.getLoading();
        			// Each branch below wakes the waiting UI thread before its 3 seconds are up;
        			// only a flag other than 0 leads to an icon download.
        			if (loadingInfo == null) {
        				synchronized(iconLock) {
        					iconLock.notifyAll();
        				}
        			} else if (loadingInfo.getFlag() == 0) {
        				synchronized(iconLock) {
        					iconLock.notifyAll();
        				}
        			} else {
        				// If the UI thread has already stopped waiting, the icon is skipped and
        				// nothing is notified, since no one waits any more.
        				if (timedOut == false) {
        					result = downloadIcon(loadingInfo);
        					iconLoaded = true;
        					synchronized (iconLock) {
        						iconLock.notifyAll();
        					}
        				}
        			}
        			
        			return result;
        		}
        		
        		public final void onPostExecute(Object result) {
        			super.onPostExecute(result);
        			if (result != null) {
        				byte[] imageBytes = (byte[]) result;
        				// decodeByteArray gives null for bytes that are not an image, so a bad
        				// download also falls back to the default icon.
        				Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        				if (bitmap != null) {
        					imageView.setImageBitmap(bitmap);
        					return;
                        }
        			}
        			imageView.setImageResource(R.drawable.default_loading_icon);

        		}
        	}.execute();
            // Blocks the UI thread inside onCreate for up to 3000 ms; a notify from the task ends
            // the wait early.
            synchronized (iconLock) {
				try {
					iconLock.wait(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

            timedOut = true;
            // With no icon fetched in time the default image is shown now; the task's
            // onPostExecute may replace it later.
            if (iconLoaded == false) {
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_loading_icon));
            }
            
            // Skipped when a path already finished; otherwise the version check runs first and its
            // listener starts the list load.
            if (dataLoaded == false) {
            	// When offline by now, only a toast shows and no list load starts, so the timeout
            	// thread is what later opens the main screen.
            	if (!NetworkUtils.isOnline(this)) {
					Toast.makeText(this, this.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
				} else {
        			DownloadCallback versionCheckListener = new VersionCheckListener();
        			MemoryDataSink sink = new MemoryDataSink();
        			String versionURI = ApiUrls.getInstance().getVersionUrl();
        			// The version file is collected in a MemoryDataSink, and onSuccess casts the
        			// delivered result to a byte array.
        			SimpleDownloadTask task = new SimpleDownloadTask(this, versionCheckListener, sink, versionURI);
        			task.execute();
				}
            }
        } else {
        	// Offline from the start there is no timeout thread and no version check; the list
        	// comes from bundled assets.
        	imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_loading_icon));
        	loadCartoonsFromAssets();
        }
    }
    
    /**
     * Runs on the loading-image task's background thread; returns the whole body of a 200
     * response, and null for any other status or any exception.
     */
    private byte[] downloadIcon(LoadingInfo loadingInfo) {
    	byte[] bytes = null;
		HttpClient httpClient = new HttpClientFactory().createClient(this);
		HttpGet iconHttpGet = new HttpGet(loadingInfo.getIconUri());
		InputStream inputStream = null;
		try {
			HttpResponse httpResponse = httpClient.execute(iconHttpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				inputStream = entity.getContent();
				StreamUtils streamUtils = new StreamUtils();
				bytes = streamUtils.readAllBytes(inputStream); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return bytes;
    }
    
    /**
     * Decides what follows the version download: failure goes straight to loading the list,
     * success first compares the server version with the local version_number string. onStart and
     * onProgress do nothing.
     */
    final class VersionCheckListener implements DownloadCallback {
    	
		@Override
		public final void onStart() {
			
		}
    	
		@Override
		public final void onFailure(Object result) {
			Log.e("VersionCheckListener", "failed");
			// A failed check does not hold up loading: online it fetches from the network, offline
			// it falls back to assets with a toast.
			if (dataLoaded == false) {
				// 从服务器获取列表
				if (NetworkUtils.isOnline(LoadingActivity.this)) {
					fetchCartoonsFromNetwork();
				} else {
					loadCartoonsFromAssets();
					Toast.makeText(LoadingActivity.this, LoadingActivity.this.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
				}
			}
			
		}
		
		@Override
		public final void onProgress(Object result, long done,
				long total) {
			
		}
		
		@Override
		public final void onSuccess(Object result) {
			if (dataLoaded == false) {
				// 判断是否需要更新
				Version version = parseVersion((byte[]) result);
				Log.e("version.desc", version.desc + "");
				Log.e("version.number",version.number + "");
				// parseVersion returns the local number unless the server sent a different one, so
				// any difference here means server values were taken, e.g. local "1.2" and server
				// "1.3" show the dialog, while an equal or missing server number continues
				// loading.
				if (!version.number.equals(LoadingActivity.this.getString(R.string.version_number))) {
					Log.e("version.url", version.url + "");
					//弹出对话框，提示更新    
					final String upgradeURI = version.url;
					String desc = version.desc;
					// Set before show so the timeout thread pauses its count while the dialog is
					// up.
					versionDialogShowing = true;
					new AlertDialog.Builder(LoadingActivity.this).setIcon(R.drawable.danqootip)
					.setTitle(R.string.version_title).setMessage(desc)
					.setPositiveButton(R.string.btn_version_noload, new DialogInterface.OnClickListener() {
						final public void onClick(DialogInterface dialog, int which) {
							versionDialogShowing = false;
							synchronized (versionLock) {
								versionLock.notifyAll();
							}
							startLoading();
						}
					}).setNegativeButton(R.string.btn_version_load, new DialogInterface.OnClickListener() {
						final public void onClick(DialogInterface dialog, int which) {
							versionDialogShowing = false;
							synchronized (versionLock) {
								versionLock.notifyAll();
							}
							// Setting dataLoaded stops the timeout and list paths from opening the
							// main screen after an upgrade is chosen; upgradeURI goes to
							// UpgradeService under "upgradeurl" and the splash finishes.
							dataLoaded = true;
							Intent updateIntent = new Intent(LoadingActivity.this, UpgradeService.class);
							updateIntent.putExtra("upgradeurl", upgradeURI);
							startService(updateIntent);
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Back dismisses the dialog as "not now" does, so loading goes on.
						final public void onCancel(DialogInterface dialog) {
							versionDialogShowing = false;
							synchronized (versionLock) {
								versionLock.notifyAll();
							}
							startLoading();
						}
					}).show();
				} else {
					continueLoading();
				}
			}
			
		}
    }
    
    /**
     * Shared by the dialog handlers and continueLoading; does nothing once dataLoaded is set,
     * otherwise picks network or assets by the connectivity at this moment.
     */
    void startLoading() {
    	if (dataLoaded == false) {
    		if (NetworkUtils.isOnline(LoadingActivity.this)) {
        		fetchCartoonsFromNetwork();
        	} else {
        		loadCartoonsFromAssets();
        		Toast.makeText(LoadingActivity.this, LoadingActivity.this.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
        	}
    	}
    }
    
    private void continueLoading() {
    	startLoading();
    }
    
    /**
     * Starts from the local version_number and a desc of version_desc followed by that number,
     * then parses the bytes with VersionHandler; server number, desc and url replace them only
     * when the server number is non-null and differs. Otherwise url stays null, and onSuccess
     * reads it only when the numbers differ.
     */
    final public Version parseVersion(byte[] bytes) {
		Version version = new Version();
		version.number = getString(R.string.version_number);
		version.desc = getString(R.string.version_desc) + getString(R.string.version_number);
		VersionHandler versionHandler = new VersionHandler();
		DuanQuParser.getDuanQuParser().parse(new ByteArrayInputStream(bytes), versionHandler);
		Version version2 = versionHandler.getVersion();
		if (version2 != null && version2.number != null && version.number != null && !version2.number.equals(version.number)) {
			version.number = version2.number;
			version.desc = version2.desc;
			version.url = version2.url;
		}
		return version;
    }
    
    // 最多等待10秒，更新对话框显示期间暂停计时；超时后直接进入主界面
    final class TimeoutRunnable implements Runnable {
    	public final void run() {
    		try {
    			int num = 0;
    			// Twenty ticks of 500 ms give the 10-second limit. While the update dialog is
    			// showing, the loop blocks on versionLock until the dialog is answered or cancelled,
    			// so that time is not counted. The flag is checked again under the lock, so a
    			// notify that comes before the wait is not lost.
    			while (num < 20) {
    				Thread.sleep(500);
    				if (versionDialogShowing == true) {
    					synchronized (versionLock) {
    						while (versionDialogShowing == true) {
    							versionLock.wait();
    						}
    					}
    					Log.e("wait_end", "wait_end");
    				}
    				num++;
    			}
    		} catch (InterruptedException e) {
    			// An interrupt ends the count early and falls through to the UI-thread check
    			// below.
    			e.printStackTrace();
    		}
    		// Does nothing if another path already finished loading. Otherwise it opens the main
    		// screen with no list and netType 1. The check and set run on the UI thread, where
    		// every other path checks and sets dataLoaded, so only one path opens the main screen.
    		runOnUiThread(new Runnable() {
    			public final void run() {
    				if (dataLoaded == false) {
    					Log.e("timeout", "timeout");
    					// Reports netType 1 as the network path does, though no list is passed.
    					netType = 1;
    					dataLoaded = true;
    					endTime = System.currentTimeMillis();
    					if (endTime - startTime > 2000) {
    						startMainActivity(null);
    					} else {
    						new UserTask<Object, Object, Object>() {
    							final public Object doInBackground(
    									Object... params) {
    								try {
    									Thread.sleep(2000 - (endTime - startTime));
    								} catch (InterruptedException e) {
    									e.printStackTrace();
    								}
    								return 0;
    							}

    							final public void onPostExecute(
    									Object result) {
    								super.onPostExecute(result);
    								startMainActivity(null);
    							}

    						}.execute();
    					}
    				}
    			}
    		});
    	}
    }
    
    /**
     * Requests the URL built by getCartoonWorksListUrl(1, 10) on a background task; a non-200
     * status or an exception returns null, and the main screen then opens without a list.
     */
    private void fetchCartoonsFromNetwork() {
    	final CartoonWorksListHandler cartoonWorksListHandler = new CartoonWorksListHandler();
    	new UserTask<Object, Object, Object>() {

    		@Override
    		public final Object doInBackground(
    				Object... params) {
    			List<Cartoon> cartoonList = null;
    			HttpClient httpClient = new HttpClientFactory().createClient(LoadingActivity.this);
    			
    			HttpGet cartoonWorksListHttpGet = new HttpGet(ApiUrls.getInstance().getCartoonWorksListUrl(1, 10));
    			InputStream inputStream = null;
    			try {
    				HttpResponse httpResponse = httpClient.execute(cartoonWorksListHttpGet);
    				if (httpResponse.getStatusLine().getStatusCode() == 200) {
    					HttpEntity entity = httpResponse.getEntity();
    					inputStream = entity.getContent();
    					DuanQuParser.getDuanQuParser().parse(inputStream, cartoonWorksListHandler);
    					// totalCount is written here on the background thread and read later on
    					// the UI thread in startMainActivity, after onPostExecute runs.
    					totalCount = cartoonWorksListHandler.getTotalCount();
    					cartoonList = cartoonWorksListHandler.getCartoonList();
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				httpClient.getConnectionManager().shutdown();
    			}
    			
    			return cartoonList;
    		}

    		@Override
    		public final void onPostExecute(final Object result) {
    			super.onPostExecute(result);
    			// netType is set before the dataLoaded check, whether the result is null or a
    			// parsed list.
    			netType = 1;
				if (dataLoaded == false) {					
					// Both branches wait out the 2-second minimum the same way; they differ only
					// in whether the parsed list is passed.
					if (result == null) {
						dataLoaded = true;
		    			endTime = System.currentTimeMillis();
	    				if (endTime - startTime > 2000) {
	    					startMainActivity(null);
	    				} else {
	    					new UserTask<Object, Object, Object>() {
		    					final public Object doInBackground(
		    							Object... params) {
		    						try {
		    							Thread.sleep(2000 - (endTime - startTime));
		    						} catch (InterruptedException e) {
		    							e.printStackTrace();
		    						}
		    						return 0;
		    					}

		    					final public void onPostExecute(
		    							Object result) {
		    						super.onPostExecute(result);
		    						startMainActivity(null);
		    					}

		    				}.execute();
	    				}
	    				
					} else {
						dataLoaded = true;
		    			endTime = System.currentTimeMillis();
	    				if (endTime - startTime > 2000) {
	    					startMainActivity((List<Cartoon>) result);
	    				} else {
	    					new UserTask<Object, Object, Object>() {
		    					final public Object doInBackground(
		    							Object... params) {
		    						try {
		    							Thread.sleep(2000 - (endTime - startTime));
		    						} catch (InterruptedException e) {
		    							e.printStackTrace();
		    						}
		    						return 0;
		    					}

		    					final public void onPostExecute(
		    							Object sleepResult) {
		    						super.onPostExecute(sleepResult);
		    						startMainActivity((List<Cartoon>)result);
		    					}

		    				}.execute();	
	    				}
	    				
					}					
				}

    		}

    	}.execute();
    }
    
    /**
     * Parses the bundled cartoonworksList.xml on a background task, reading and scaling each
     * cartoon's icon from assets; if the file cannot be opened the task returns null and the main
     * screen opens without a list.
     */
    private void loadCartoonsFromAssets() {
    	final CartoonWorksListHandler cartoonWorksListHandler = new CartoonWorksListHandler();
    	new UserTask<Object, Object, Object>() {

    		@Override
    		public final Object doInBackground(
    				Object... params) {
    			List<Cartoon> cartoonList = null;
    			InputStream inputStream = null;
    			try {
					// An IOException is dropped and leaves inputStream null, which skips parsing
					// below.
					inputStream = getAssets().open("cartoonworksList.xml");
				} catch (IOException e) {
				} 
				
    			if (inputStream != null) {
    				CartoonWorksListHandler cartoonWorksListHandler = new CartoonWorksListHandler();
    				DuanQuParser.getDuanQuParser().parse(inputStream, cartoonWorksListHandler);
    				totalCount = cartoonWorksListHandler.getTotalCount();
    				cartoonList = cartoonWorksListHandler.getCartoonList();
    				int size = cartoonList.size();
    				for (int i = 0; i < size; i++) {
    					Cartoon cartoon = cartoonList.get(i);
    					byte[] iconBytes = null;
    					try {
    						StreamUtils streamUtils = new StreamUtils();
    						// Each iconUri is opened as an asset path here, not fetched over the
    						// network.
    						InputStream iconbInputStream = getAssets().open(cartoon.iconUri);
    						iconBytes = streamUtils.readAllBytes(iconbInputStream);
    						
    						// The target width is that of the cartoonworksicon drawable, decoded
    						// again for each cartoon; an icon that fails to open or read leaves
    						// cartoon.icon null.
    						int scaledWidth = BitmapFactory.decodeResource(getResources(), R.drawable.cartoonworksicon).getWidth();
    						BitmapScaler bitmapScaler = new BitmapScaler(LoadingActivity.this);
    						iconBytes = bitmapScaler.scaleToWidth(iconBytes, scaledWidth);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    					
    					cartoon.icon = iconBytes;
    					// Descriptions of 41 or more characters become the first 40 plus "...",
    					// e.g. 50 characters become 43; a 40-character one is kept whole.
    					if (cartoon.desc != null && cartoon.desc.length() >= 41) {
    						cartoon.desc = cartoon.desc.substring(0, 40) + "...";
    					}
    				}
    			}
    			return cartoonList;
    		}

    		@Override
    		public final void onPostExecute(final Object result) {
    			super.onPostExecute(result);
				// The asset path sends netType 0, unlike the network and timeout paths.
				netType = 0;
    			if (result == null) {
    				dataLoaded = true;
	    			endTime = System.currentTimeMillis();
    				if (endTime - startTime > 2000) {
    					startMainActivity(null);
    				} else {
    					new UserTask<Object, Object, Object>() {
	    					final public Object doInBackground(
	    							Object... params) {
	    						try {
	    							Thread.sleep(2000 - (endTime - startTime));
	    						} catch (InterruptedException e) {
	    							e.printStackTrace();
	    						}
	    						return 0;
	    					}

	    					final public void onPostExecute(
	    							Object result) {
	    						super.onPostExecute(result);
	    						startMainActivity(null);
	    					}

	    				}.execute();
    				}
				} else {
    				dataLoaded = true;
	    			endTime = System.currentTimeMillis();
    				if (endTime - startTime > 2000) {
    					startMainActivity((List<Cartoon>) result);
    				} else {
    					new UserTask<Object, Object, Object>() {
	    					final public Object doInBackground(
	    							Object... params) {
	    						try {
	    							Thread.sleep(2000 - (endTime - startTime));
	    						} catch (InterruptedException e) {
	    							e.printStackTrace();
	    						}
	    						return 0;
	    					}

	    					final public void onPostExecute(
	    							Object sleepResult) {
	    						super.onPostExecute(sleepResult);
	    						startMainActivity((List<Cartoon>)result);
	    					}

	    				}.execute();	
    				}
				}

    		}

    	}.execute();
    }
    
    /**
     * The list is added only when non-null and is cast to ArrayList for the extra; totalCount and
     * netType are always sent, and finish removes the splash so back does not return to it.
     */
    private void startMainActivity(List<Cartoon> cartoonList) {
    	Intent mainIntent = new Intent(LoadingActivity.this, MainTabActivity.class);
    	if (cartoonList != null) {
        	mainIntent.putExtra("cartoonList", (ArrayList<Cartoon>)cartoonList);
    	}
    	mainIntent.putExtra("totalCount", totalCount);
    	mainIntent.putExtra("netType", netType);
		startActivity(mainIntent);
		finish();
	}
    
    /**
     * Analytics failures are caught and printed so they cannot break the lifecycle call.
     */
    public void onResume() {
    	super.onResume();
		try
		{
			StatsAgent.onResume(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Mirrors onResume: the pause is reported to StatsAgent and any exception is only printed.
     */
    public void onPause() {
    	super.onPause();
		try
		{
			StatsAgent.onPause(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

}
