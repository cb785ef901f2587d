package com.meltalia.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads queued urls one by one over HTTP. For each item, on the main thread: the listener's
 * onStart, then itemCallback.onItemLoaded(index, type, bytes) and listener.onSuccess(index), or
 * listener.onFailure(index) when it could not be loaded; either way the item leaves the queue.
 * cancelCurrent pauses: the item being loaded and the rest stay queued for the next loadCurrent.
 * Its methods may be called from any thread.
 */
public final class DownloadQueue {
	private Context context;
	private DownloadCallback listener;
	private ItemCallback itemCallback;
	private Handler handler = new Handler(Looper.getMainLooper());

	private ArrayList<Item> items = new ArrayList<Item>();
	private boolean loading = false;
	// Bumped by cancelCurrent, so results of a cancelled load are dropped.
	private int generation = 0;
	private HttpGet request;

	static final class Item {
		String url;
		int index;
		int type;
	}

	public DownloadQueue(Context context, DownloadCallback listener, ItemCallback itemCallback) {
		this.context = context;
		this.listener = listener;
		this.itemCallback = itemCallback;
	}

	public synchronized void addItem(String url, int index, int type) {
		Item item = new Item();
		item.url = url;
		item.index = index;
		item.type = type;
		items.add(item);
	}

	/** Starts or resumes loading; does nothing while already loading. */
	public synchronized void loadCurrent() {
		if (!loading) {
			loading = true;
			loadNext();
		}
	}

	public synchronized void cancelCurrent() {
		generation++;
		loading = false;
		if (request != null) {
			request.abort();
			request = null;
		}
	}

	public synchronized void reset() {
		items.clear();
	}

	public synchronized boolean isFinished() {
		return items.isEmpty();
	}

	private synchronized void loadNext() {
		if (items.isEmpty()) {
			loading = false;
			return;
		}
		final Item item = items.get(0);
		final int gen = generation;
		if (listener != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onStart();
				}
			});
		}
		new Thread(new Runnable() {
			public void run() {
				final byte[] data = fetch(item.url, gen);
				handler.post(new Runnable() {
					public void run() {
						deliver(item, data, gen);
					}
				});
			}
		}).start();
	}

	private byte[] fetch(String url, int gen) {
		byte[] data = null;
		HttpClient client = new HttpClientFactory().createClient(context);
		try {
			HttpGet get = new HttpGet(url);
			synchronized (this) {
				if (gen != generation) {
					return null;
				}
				request = get;
			}
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				data = new StreamUtils().readAllBytes(response.getEntity().getContent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return data;
	}

	// On the main thread.
	private void deliver(Item item, byte[] data, int gen) {
		synchronized (this) {
			if (gen != generation) {
				return;
			}
			items.remove(item);
		}
		if (data != null) {
			itemCallback.onItemLoaded(item.index, item.type, data);
			if (listener != null) {
				listener.onSuccess(item.index);
			}
		} else if (listener != null) {
			listener.onFailure(item.index);
		}
		synchronized (this) {
			if (gen == generation) {
				loadNext();
			}
		}
	}
}
