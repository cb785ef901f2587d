/*
 * Backs a list of cartoon works. Pages are fetched over HTTP on a background task, parsed into
 * Cartoon objects and reported to MainTabActivity. Items added through addCartoonsAndLoadIcons get
 * their descriptions shortened and their icons queued on the DownloadQueue. The adapter's list
 * feeds getCount, getItem and getView, and totalCount, set from each parsed page or by
 * setTotalCount, drives hasMore. setImageLoader must be called before addCartoonsAndLoadIcons
 * receives a non-empty list.
 */
package com.meltalia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltalia.application.UserTask;
import com.meltalia.cartoon.MainTabActivity;
import com.meltalia.cartoon.R;
import com.meltalia.data.Cartoon;
import com.meltalia.data.CartoonWorksListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class CartoonAdapter extends BaseAdapter {

	Context context;

	private ArrayList<Cartoon> cartoons = new ArrayList<Cartoon>();
	private LayoutInflater inflater = null;

	private DownloadQueue imageLoader;
	/**
	 * The total number of works the server reports. It stays 0 until a page is parsed or
	 * setTotalCount runs, so hasMore is false until then.
	 */
	int totalCount;
	
	private Bitmap placeholder;
	
	public CartoonAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		placeholder = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.state);
	}

	public void setImageLoader(DownloadQueue imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Appends the list and returns its size. Only the newly added range, from the old size to the
	 * new size, is processed, so earlier items are neither truncated again nor queued again.
	 */
	public int addCartoonsAndLoadIcons(List<Cartoon> cartoons) {
		int addedCount = 0;
		int startPos = this.cartoons.size();
		List<Cartoon> list = cartoons;
		addedCount = list.size();
		this.cartoons.addAll(list);
		{
			int end = this.cartoons.size();
			for (int i = startPos; i < end; ++i) {
				Cartoon cartoon = this.cartoons.get(i);
				// A description of 41 or more characters keeps its first 40 plus "...", so a
				// 50-character text becomes 43 characters. Applying the rule again to that
				// 43-character result gives the same text, so the repeat in getView leaves it
				// unchanged.
				if (cartoon.desc != null && cartoon.desc.length() >= 40 + 1) {
					cartoon.desc = cartoon.desc.substring(0, 40) + "...";
				}
			}
		}
		if (addedCount > 0) {
			for (int i = startPos; i < this.cartoons.size(); ++i) {
				// Each icon is queued with the item's position in this adapter's list. A null
				// imageLoader throws here.
				this.imageLoader.addItem(this.cartoons.get(i).iconUri, i, 2);
			}
		}
		return addedCount;
	}

	/**
	 * Adds the items without truncating their descriptions or queueing their icons, so these rows
	 * show an icon only if their icon bytes are already set.
	 */
	public int appendCartoons(List<Cartoon> cartoons) {
		int addedCount = 0;
		addedCount = cartoons.size();
		this.cartoons.addAll(cartoons);
		return addedCount;
	}

	public ArrayList<Cartoon> getCartoons() {
		return cartoons;
	}

	public boolean hasMore() {
		return cartoons.size() < totalCount;
	}

	/**
	 * Shows the loading state, then fetches page pageNo at 10 items per page off the UI thread.
	 * onPostExecute reports null as a failure and passes any list to onCartoonsLoaded; this method
	 * does not add the list to the adapter.
	 */
	public void loadPage(final int pageNo) {
		Log.e("pageNo", "" + pageNo);
		MainTabActivity.getInstance().showCartoonLoading();
		new UserTask() {
			final int pageSize = 10;

			public Object doInBackground(Object... arg0) {
				List<Cartoon> cartoons = null;
				HttpClient client = new HttpClientFactory().createClient(CartoonAdapter.this.context);
				String url = ApiUrls.getInstance().getCartoonWorksListUrl(pageNo, pageSize);
				HttpGet get = new HttpGet(url);
				try {
					CartoonWorksListHandler handler = new CartoonWorksListHandler();
					HttpResponse response = client.execute(get);
					int status = response.getStatusLine().getStatusCode();
					// Any status other than 200, a parse error or any exception leaves cartoons
					// null, which onPostExecute treats as a failure.
					if (status == 200) {
						InputStream is = response.getEntity().getContent();
						DuanQuParser.getDuanQuParser().parse(is, handler);
						totalCount =handler.getTotalCount();
						cartoons = handler.getCartoonList();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Each request builds its own client, so its connection manager is shut down
					// whatever the outcome.
					client.getConnectionManager().shutdown();
				}
				return cartoons;
			}

			public void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (result == null) {
					MainTabActivity.getInstance().onCartoonLoadFailed();
				} else {
					MainTabActivity.getInstance().onCartoonsLoaded((List) result);
				}
			}

		}.execute();
	}
	
	public int getCount() {
		return cartoons.size();
	}

	public Object getItem(int position) {
		return cartoons.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Cartoon cartoon = cartoons.get(position);
		// The passed convertView is replaced by a freshly inflated row, so the holder set as its
		// tag always matches this row's views.
		convertView = inflater.inflate(R.layout.mainitem, parent,false);
		CartoonViewHolder holder = new CartoonViewHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.mainitem_icon);
		holder.title = (TextView) convertView.findViewById(R.id.mainitem_title);
		holder.desc = (TextView) convertView.findViewById(R.id.mainitem_desc);
		convertView.setTag(holder);
		
		// The stored icon bytes are decoded into a new drawable on every call. With no bytes, the
		// image is cleared.
		if (cartoon.icon == null) {
			holder.icon.setImageBitmap(null);
		} else {
			holder.icon.setImageDrawable(new BitmapDrawable(new ByteArrayInputStream(cartoon.icon)));
		}
		holder.title.setText(cartoon.title);
		// Tags the title view with the Cartoon itself, so code holding the row can reach the item
		// from the view.
		holder.title.setTag(cartoon);
		if (cartoon.desc != null && cartoon.desc.length() >= 40 + 1) {
			cartoon.desc = cartoon.desc.substring(0, 40) + "...";
		}
		holder.desc.setText(cartoon.desc);
		return convertView;
	}

	public  final class CartoonViewHolder{
		ImageView icon;
		public TextView title;
		TextView desc;
	}
}
