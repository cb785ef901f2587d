/*
 * Shows the user's saved collections, read once in the constructor from the file "collection.xml",
 * and drives their downloads through the bound download service. Each collection's icon is read
 * from its local path when possible; otherwise it is fetched on a short-lived thread through the
 * DownloadQueue. startDownload, stopDownload and removeCollection look entries up by id, update
 * their state or the list, and persist changes by rewriting the XML from the whole list. Start and
 * stop require the context to be a MainTabActivity. When its service is not yet bound, they leave
 * the action and id in MainTabActivity's static pending fields and bind the service.
 */
package com.meltalia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltalia.cartoon.DownloadService;
import com.meltalia.cartoon.IDownloadService;
import com.meltalia.cartoon.MainTabActivity;
import com.meltalia.data.Collection;
import com.meltalia.data.CollectionListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.data.XmlWriterHelper;
import com.meltalia.db.DBHelper;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.FileStorage;
import com.meltalia.download.FileStreams;
import com.meltalia.view.CollectionItemView;

import java.io.InputStream;
import java.util.ArrayList;

public final class CollectionAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Collection> collections = new ArrayList<Collection>();
	
	private DownloadQueue imageLoader;
	
	/**
	 * Loading in the constructor can start icon threads before setImageLoader runs; see
	 * loadCollectionIcon.
	 */
	public CollectionAdapter(Context context) {
		this.context = context;
		loadCollections();
	}
	
	public void setImageLoader(DownloadQueue imageLoader) {
		this.imageLoader = imageLoader;
	}

	/**
	 * Waits 100 ms on a new thread, then cancels the loader's current item, queues this icon keyed
	 * by the collection id rather than a list position, and starts loading. If imageLoader is
	 * still null at that point, the NullPointerException is caught and printed and no icon loads,
	 * so setImageLoader must be called within that window.
	 */
	private void loadCollectionIcon(final Collection collection){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try{
					imageLoader.cancelCurrent();
					imageLoader.addItem(collection.iconUri, collection.id, 9);
					imageLoader.loadCurrent();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void loadCollections(){
		// A null stream leaves the list empty. On success the list is cleared first, so a reload
		// replaces the entries instead of appending them.
		InputStream in = FileStreams.openFileStream(this.context, "collection.xml");
		if (in != null) {
			CollectionListHandler handler = new CollectionListHandler();
			DuanQuParser.getDuanQuParser().parse(in, handler);
			this.collections.clear();
			this.collections.addAll(handler.getCollectionList());
			int end = this.collections.size();
			for (int i = 0; i < end; ++i) {
				Collection collection = this.collections.get(i);
				// A network fetch is scheduled when there is no local path, or when the file at
				// that path cannot be opened or read into bytes.
				if(collection.iconLocalPath != null){
					InputStream iconIn = FileStorage.openInputStream(collection.iconLocalPath);
					if(iconIn != null){
						collection.icon = FileStorage.readAll(iconIn);
					}
					if(collection.icon == null){
						loadCollectionIcon(collection);
					}
				}else{
					loadCollectionIcon(collection);
				}
				// desc must not be null here. As in CartoonistAdapter, 30 or more characters
				// become 29 plus "...".
				if (collection.desc.length() >= 30) {
					collection.desc = collection.desc.substring(0, 29) + "...";
				}
			}
		}
	}
	
	public int getCount() {
		return this.collections.size();
	}

	public Object getItem(int position) {
		return this.collections.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Collection collection = this.collections.get(position);
		// A new CollectionItemView is built for every row and convertView is ignored. The view
		// receives this adapter along with the collection it binds.
		CollectionItemView view = new CollectionItemView(this.context,this);
		view.bind(collection);
		return view;
	}
	
	public ArrayList<Collection> getCollections() {
		return collections;
	}

	/**
	 * The argument is matched by id, so a different object with the same id finds the entry; no
	 * match does nothing.
	 */
	public void startDownload(Collection collection) {
		int position = -1;
		for (int i = 0; i < collections.size(); i++) {
			if (collections.get(i).id == collection.id) {
				position = i;
				break;
			}
		}
		if (position >= 0 && position <= collections.size() - 1) {
			final Collection target = collections.get(position);
			Log.e("collection.id", target.id + "");
			Log.e("collection.title", target.title + "");
			// state 3 marks a finished download
			if ((target.currentLength < target.totalLength) && target.state != 3) {
				target.state = 0;
				this.notifyDataSetChanged();
				new Thread(new Runnable() {
					public void run() {
						IDownloadService downloadService = ((MainTabActivity) context).getDownloadService();
						if (downloadService == null) {
							// Action 1 and the id are left in MainTabActivity's static fields
							// while the service binds; stopDownload uses action 2 the same way.
							MainTabActivity.pendingAction = 1;
							MainTabActivity.pendingTaskId = target.id;
							context.bindService(new Intent(context, DownloadService.class), ((MainTabActivity) context).downloadConnection,
									Context.BIND_AUTO_CREATE);
						} else if (downloadService != null) {
							try {
								downloadService.stopDownload(target.id);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} else if ((target.currentLength < target.totalLength) || target.state != 3) {
				target.currentLength = target.totalLength;
				target.state = 3;
				this.notifyDataSetChanged();
				XmlWriterHelper.writeCollectionToXml(this.context, collections);
			}
		}
	}

	/**
	 * Follows the same lookup and branches as startDownload, but marks an unfinished item state 1
	 * and asks the service to pause it.
	 */
	public void stopDownload(Collection collection) {
		Log.e("StopOnClickListener", "StopOnClickListener");
		int position = -1;
		for (int i = 0; i < collections.size(); i++) {
			if (collections.get(i).id == collection.id) {
				position = i;
				break;
			}
		}
		if (position >= 0 && position <= collections.size() - 1) {
			final Collection target = collections.get(position);
			Log.e("collection.id", target.id + "");
			Log.e("collection.title", target.title + "");
			Log.e("collection.currentLength", target.currentLength + "");
			Log.e("collection.totalLength", target.totalLength + "");
			Log.e("collection.state", target.state + "");
			if (target.currentLength < target.totalLength && target.state != 3) {
				Log.e("StopOnClickListener_2", "StopOnClickListener_2");
				target.state = 1;
				this.notifyDataSetChanged();
				new Thread(new Runnable() {
					@Override
					public void run() {
						IDownloadService downloadService = ((MainTabActivity) context).getDownloadService();
						Log.e("downloadService", downloadService + "");
						if (downloadService == null) {
							MainTabActivity.pendingAction = 2;
							MainTabActivity.pendingTaskId = target.id;
							context.bindService(new Intent(context, DownloadService.class), ((MainTabActivity) context).downloadConnection,
									Context.BIND_AUTO_CREATE);
						} else {
							try {
								Log.e("collection", target + "");
								Log.e("downloadService", downloadService + "");
								downloadService.pauseDownload(target.id);
							} catch (RemoteException ex) {
								ex.printStackTrace();
							}
						}
					}
				}).start();
			} else if (target.currentLength < target.totalLength || target.state != 3) {
				target.currentLength = target.totalLength;
				target.state = 3;
				this.notifyDataSetChanged();
				XmlWriterHelper.writeCollectionToXml(this.context, collections);
			}
		}
	}

	public void removeCollection(Collection collection) {
		int position = -1;
		for (int i = 0; i < collections.size(); i++) {
			// A null argument or a null entry never matches, so the list is left unchanged.
			if((collections != null) && ((collections.get(i) != null &&(collection != null &&(collections.get(i).id == collection.id))))){
				position = i;
				break;
			}
		}
		if(position >= 0 && position <= collections.size() - 1){
			Collection removed = collections.get(position);
			collections.remove(position);
			// Deletes the files under "Meltalia/<id>" and the database row, then rewrites the XML
			// from the shortened list.
			FileStorage.deleteRecursive("Meltalia/" + removed.id);
			DBHelper dbHelper = new DBHelper(context);
			dbHelper.delete(removed.id);
			dbHelper.close();
			notifyDataSetChanged();
			XmlWriterHelper.writeCollectionToXml(this.context, collections);
		}
	}
}
