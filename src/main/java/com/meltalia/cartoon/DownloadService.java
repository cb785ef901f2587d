/*
 * Bound service that runs several resumable downloads, each keyed by a collection id, and reports
 * their progress to registered remote callbacks. The binder methods update the collection list in
 * collection.xml, then post a ProgressInfo to the handler, which creates and runs a DownloadTask
 * on the thread that built the service. TaskCallback writes each result back into the in-memory
 * collections and the XML file and broadcasts progress. State values set here are 1 paused, 2
 * failed and 3 finished. pauseDownload and stopDownload share saveEnded: pause clears it, and stop
 * waits until a task callback sets it again before resuming from the saved offsets.
 */
package com.meltalia.cartoon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.meltalia.application.Configuration;
import com.meltalia.data.Collection;
import com.meltalia.data.CollectionListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.data.SkipInfo;
import com.meltalia.data.XmlWriterHelper;
import com.meltalia.download.DownloadListener;
import com.meltalia.download.DownloadTask;
import com.meltalia.download.FileStorage;
import com.meltalia.download.FileStreams;
import com.meltalia.download.NetworkUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**  
 * service运行于UI线程
 */
public class DownloadService extends Service {

	/**
	 * False between a pause request and the callback that saves the paused state; stopDownload
	 * polls it.
	 */
	private boolean saveEnded=true;
	private int notifyId=R.string.app_upgrade_notify_id;
	/**
	 * RemoteCallbackList holds the client callbacks and drops those whose process has died.
	 */
	final RemoteCallbackList<IDownloadServiceCallback> callbacks = 
			new RemoteCallbackList<IDownloadServiceCallback>();
	/**
	 * Running tasks by collection id; filled by the handler and emptied by onError and onSuccess.
	 */
	final HashMap<Integer, DownloadTask> tasks = new HashMap<Integer, DownloadTask>();
	private volatile int eventCount = 0;
	public Object saveLock = new Object();
	public List<Collection> collections = new ArrayList<Collection>();
	private int progressTicks = 0;
	@Override
	public void onCreate() {
		List<Collection> list = loadCollections();
		if(list!=null){
			for (int i = 0; i < list.size(); i++) {
				// Only unfinished collections (state below 3) are kept in memory.
				if(list.get(i).state<3){
				collections.add(list.get(i));
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels every running task when the service is destroyed.
		Set<Integer> keys = tasks.keySet();
		Iterator<Integer> iterator = keys.iterator();
		while (iterator.hasNext()) {
			int key = iterator.next();
			DownloadTask task = tasks.get(key);
			task.cancel();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private synchronized void incrementEventCount() {
		eventCount++;
	}

	/**
	 * These methods are called on binder threads, so the actual task start is handed to the
	 * handler.
	 */
	private final IDownloadService.Stub binder = new IDownloadService.Stub() {
		@Override
		public void registerCallback(IDownloadServiceCallback cb) throws RemoteException {
			if (cb != null) {
				callbacks.register(cb);
			}
		}

		@Override
		public void unregisterCallback(IDownloadServiceCallback cb) throws RemoteException {
			if (cb != null) {
				callbacks.unregister(cb);
			}
		}

		@Override
		public void startDownload(
				final int id,
				final String title,
				final String desc,
				final String uri,
				final String iconLocalPath,
				final String coverLocalPath) throws RemoteException 
		{
			// Any earlier data for this id is removed, so a new start always begins from byte 0.
			File f = new File(Configuration.getDownloadLocalDirectory(id));
			// 如果文件存在，直接重
			if (f.exists()) {
				f.delete();
			}
			//如果先前已下载一部分断掉了，再下时，删除以前的数据
			Collection ca = new Collection();
			ca.id = id;
			ca.title = title;
			ca.desc = desc;
			ca.uri = uri;
			ca.iconLocalPath = iconLocalPath;
			ca.coverLocalPath = coverLocalPath;
			//把开始下载的数据对象放在newlist列表中
			collections.clear();
			List<Collection> newlist = loadCollections();
			if(newlist!=null){
				for (int i = 0; i < newlist.size(); i++) {
					if(newlist.get(i).state<3){
					collections.add(newlist.get(i));
					}
				}
				// 比较之前下载过的列表，如果有，啥也不干，如果无，加到之前下载过的列表中
				int j = 0;
				for (j = 0; j < newlist.size(); j++) {
					if (newlist.get(j).id == ca.id) {
						break;
					}
				}
				// j equals the size only when no saved entry has this id; only then is the new
				// entry put first in both lists. An existing entry keeps its saved data.
				if (j == newlist.size()) {
					collections.add(0, ca);
					newlist.add(0, ca);
				}
			}else{
				newlist = new ArrayList<Collection>();
				collections.add(0, ca);
				newlist.add(0, ca);
			}
			// 然后保存配置文件
			saveCollections(newlist);

			ProgressInfo pi = new ProgressInfo();
			pi.url = uri;
			pi.currentLength = 0;
			pi.totalLength = 0;
			pi.collectionId = id;
			 // The handler creates the task with offsets 0 and 0, meaning a fresh download.
			 Message msg = handler.obtainMessage();
			 msg.obj = pi;
			 msg.arg1 = 0;
			 handler.sendMessage(msg);
		}

		@Override
		public void pauseDownload(final int id) throws RemoteException {
			// 打断相应的连
			for (int i = 0; i < collections.size(); i++) {
				Collection collection = collections.get(i);
				if (collection.id != id)
					continue;
				
				DownloadTask task = tasks.get(collection.id);
				if (task != null) {
					// Cleared before cancel so stopDownload waits for onPaused to store the
					// offsets.
					saveEnded = false;
					task.cancel();
				}
				break;
			}
		}

		@Override
		public void stopDownload(final int id) throws RemoteException {
			Log.e("isSaveEnd", saveEnded+"");
			// Polls every 100 ms on the calling binder thread until a task callback sets
			// saveEnded.
			while (true) {
				if (saveEnded) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Resumes the collection from its stored currentLength and totalLength by posting a
			// new task request.
			for (int i = 0; i < collections.size(); i++) {
				Collection collection = collections.get(i);
				if (collection.id != id)
					continue;
				ProgressInfo pi = new ProgressInfo();
				pi.url = collection.uri;
				pi.currentLength = collection.currentLength;
				pi.totalLength = collection.totalLength;
				pi.collectionId = collection.id;
				Message msg = handler.obtainMessage();
				msg.obj = pi;
				msg.arg1 = 1;
				handler.sendMessage(msg);
				break;
			}
		}
	};

	private void broadcastProgress(int id, long current, long size) {
		// beginBroadcast must be matched by finishBroadcast; a RemoteException from one client is
		// ignored so the others still receive the update.
		final int N = callbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				callbacks.getBroadcastItem(i).onProgress(id, current, size);
			} 
			catch (RemoteException e) {
			}
		}
		callbacks.finishBroadcast();
	}

	private synchronized void showFinishNotification(Collection collection) {
		Intent intent = new Intent(DownloadService.this, DownloadReceiver.class);
		// A unique action keeps this PendingIntent from matching an earlier one, so each
		// notification keeps its own id extra.
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		intent.putExtra("id", collection.id);
		intent.putExtra("origin", 1);
		PendingIntent pendingIntent3 = PendingIntent.getBroadcast(DownloadService.this, 0, intent, 0);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.upgrade_finish_inside, 
				collection.title + getText(R.string.notify_download_finish), System.currentTimeMillis());
		notification.setLatestEventInfo(DownloadService.this, collection.title, 
				getText(R.string.notify_download_finish_tip), pendingIntent3);
		// Posted under the collection id, which DownloadReceiver uses to cancel it; the shared
		// progress notification id is then cleared.
		notificationManager.notify(collection.id, notification);
		notificationManager.cancel(notifyId);
	}

	final public class ProgressInfo {
		String url;
		long currentLength;
		long totalLength;
		int collectionId;
	}

	/**
	 * Returns null when collection.xml cannot be opened.
	 */
	private List<Collection> loadCollections() {
		List<Collection> collectionList = null;
		InputStream stream = FileStreams.openFileStream(DownloadService.this, "collection.xml");
		if (stream != null) {
			CollectionListHandler collectionListHandler = new CollectionListHandler();
			DuanQuParser parser = DuanQuParser.getDuanQuParser();
			parser.parse(stream, collectionListHandler);
			collectionList = collectionListHandler.getCollectionList();
		}
		return collectionList;
	}

	/**
	 * One instance per task, bound to its collection id so each callback updates the right entry.
	 */
	final class TaskCallback implements DownloadListener {
		private int collectionId;
		public TaskCallback(int id) {
			this.collectionId = id;
		}

		@Override
		public void onStarted() {
			progressTicks = 0;
		}

		@Override
		public void onError() {
			progressTicks = 0;
			incrementEventCount();
			// 在下载失败或者取消下载时，删除已存在的文件
			String diskPath = FileStorage.rootPath;
			// Partial data of a failed or cancelled download is deleted from the Meltalia folder.
			String path = diskPath + "/Meltalia/" + String.valueOf(collectionId) + "/content.dat";
			File oldFile = new File(path);
			if (oldFile.exists()) {
				oldFile.delete();
			}
			// 更改seriallist中的状态
			int i = 0;
			for (i = 0; i < collections.size(); i++) {
				if (collections.get(i).id == collectionId) {
					break;
				}
			}
			// The search index is turned into -1 when the id is not in memory, as happens while a
			// collection is being deleted.
			if (i == collections.size()) {
				i = -1;
			}

			// 集合中已无此项时，不更新状态，一般是删除程序中
			if (i != -1) {
				// Lengths 0 of 1 make the reported progress zero.
				collections.get(i).totalLength = 1;
				collections.get(i).currentLength = 0;
				collections.get(i).state = 2;
				// The saved entry is replaced by the in-memory one, but the saved iconLocalPath is
				// copied over first so it is not lost.
				List<Collection> collectionlist = loadCollections();
				if (collectionlist != null) {
					for (int j = 0; j < collectionlist.size(); j++) {
						if (collectionlist.get(j).id == collections.get(i).id) {
							String iconpath = collectionlist.get(j).iconLocalPath;
							collections.get(i).iconLocalPath = iconpath;
							collectionlist.set(j, collections.get(i));
							break;
						}
					}
					saveCollections(collectionlist);
				}
			}
			tasks.remove(collectionId);
			// Clients get 0 of 1, the same zero progress stored above.
			broadcastProgress(collectionId, 0, 1);
			saveEnded = true;
		}

		@Override
		public void onSuccess() {
			progressTicks = 0;
			incrementEventCount();
			Log.e("finish++++++++", "finish***********");
			// 更新数据
			int i = 0;
			for (i = 0; i < collections.size(); i++) {
				if (collections.get(i).id == collectionId) {
					break;
				}
			}
			if (i == collections.size()) {
				i = -1;
			}

			if (i != -1) {// 判断如果集合中已无此项，一般是删除程序中
				collections.get(i).totalLength = 1;
				collections.get(i).currentLength = 1;
				// State 3 marks the entry finished; onCreate and startDownload drop such entries
				// from memory on reload.
				collections.get(i).state = 3;
				List<Collection> collectionlist = loadCollections();
				if (collectionlist != null) {
					for (int j = 0; j < collectionlist.size(); j++) {
						if (collectionlist.get(j).id == collections.get(i).id) {
							String iconpath = collectionlist.get(j).iconLocalPath;
							collections.get(i).iconLocalPath = iconpath;
							collectionlist.set(j, collections.get(i));
							break;
						}
					}
					saveCollections(collectionlist);
				}
				showFinishNotification(collections.get(i));
			}
			tasks.remove(collectionId);
			// Clients get 1 of 1, meaning complete.
			broadcastProgress(collectionId, 1, 1);
			saveEnded = true;
		}

		@Override
		public void onProgress(long current, long total) 
		{
			// The counter is reset to 0 and then raised to 1 before the test, so every progress
			// event is broadcast.
			progressTicks++;
			if (progressTicks > 0) {
				progressTicks = 0;
				broadcastProgress(collectionId,  current,  total);
			}
		}

		@Override
		public void onPaused(Object data) {
			Log.e("+++++++++++pause", "pause");
			// The paused data must be a SkipInfo holding the bytes received and the total, which
			// stopDownload later resumes from.
			SkipInfo skipInfo = (SkipInfo) data;
			long total = skipInfo.totalLength;
			long skip = skipInfo.currentLength;
			Log.e("DownloadLoadThread.LOAD_PAUSE", "DownloadLoadThread.LOAD_PAUSE");
			// 更改seriallist中的状态
			int i = 0;
			for (i = 0; i < collections.size(); i++) {
				if (collections.get(i).id == collectionId) {
					break;
				}
			}
			if (i == collections.size()) {
				i = -1;
			}
			if (i != -1) {
				// 判断如果集合中已无此项
				collections.get(i).totalLength = total;
				collections.get(i).currentLength = skip;
				// State 1 means paused, with offsets stored for resuming.
				collections.get(i).state = 1;
				List<Collection> collectionlist = loadCollections();
				if (collectionlist != null) {
					for (int j = 0; j < collectionlist.size(); j++) {
						if (collectionlist.get(j).id == collections.get(i).id) {
							String iconpath = collectionlist.get(j).iconLocalPath;
							collections.get(i).iconLocalPath = iconpath;
							collectionlist.set(j, collections.get(i));
							break;
						}
					}
					saveCollections(collectionlist);
				}
			}
			broadcastProgress(collectionId, skip, total);
			saveEnded = true;
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			Log.e("task.execute", "task.execute");
			// Without network or mounted storage the request is dropped after a toast, and the
			// saved entry keeps its earlier state.
			if (!NetworkUtils.isOnline(DownloadService.this)) {
				Toast.makeText(DownloadService.this, 
						DownloadService.this.getString(R.string.net_msg_nonet), 
						Toast.LENGTH_SHORT).show();
				return;
			}
			if(!FileStorage.isMounted()){
				Toast.makeText(DownloadService.this, 
						DownloadService.this.getString(R.string.insert_sdcard), 
						Toast.LENGTH_LONG).show();
				return;
			}
			ProgressInfo pi = (ProgressInfo) msg.obj;
			DownloadTask task = new DownloadTask(
					DownloadService.this, new TaskCallback(pi.collectionId), pi.url, 
					pi.currentLength, pi.totalLength, pi.collectionId);
			// The task is registered before execute so pauseDownload and onDestroy can find it.
			tasks.put(pi.collectionId, task);
			task.execute();
		}
	};
	
	/**
	 * 保存下载列表
	 */
	private synchronized void saveCollections(List<Collection> all) {
		Log.e("saveDownloadInfos", "saveDownloadInfos");
		// The list must be an ArrayList, since the cast throws ClassCastException otherwise.
		XmlWriterHelper.writeCollectionToXml(DownloadService.this, (ArrayList<Collection>) all);
	}
}
