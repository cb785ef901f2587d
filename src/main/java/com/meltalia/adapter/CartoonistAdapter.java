/*
 * Backs a list of cartoonists. The list can be filled from a bundled asset file, with avatars read
 * from assets, or page by page from a recommendation URL on a background task whose result goes to
 * MainTabActivity. Either way, descriptions of 30 or more characters are cut to 29 plus "...".
 * Rows show the name and description and keep link values in view tags. totalCount, set from the
 * last parsed list, decides hasMore, and network-added items need setImageLoader first because
 * their avatars are queued on the DownloadQueue.
 */
package com.meltalia.adapter;

import android.content.Context;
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
import com.meltalia.data.Cartoonist;
import com.meltalia.data.CartoonistListHandler;
import com.meltalia.data.DuanQuParser;
import com.meltalia.download.ApiUrls;
import com.meltalia.download.DownloadQueue;
import com.meltalia.download.HttpClientFactory;
import com.meltalia.download.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class CartoonistAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;

	private ArrayList<Cartoonist> cartoonists = new ArrayList<Cartoonist>();

	private DownloadQueue imageLoader;
	/**
	 * The count reported by the most recently parsed list, whether from the asset or from a page.
	 * It is 0 before any parse, so hasMore starts false.
	 */
	int totalCount;
	Context context;

	public CartoonistAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setImageLoader(DownloadQueue imageLoader) {
		this.imageLoader = imageLoader;
	}

	public ArrayList<Cartoonist> getCartoonists() {
		return cartoonists;
	}

	/**
	 * The argument must be an ArrayList because it is cast to one before being added; any other
	 * List type throws ClassCastException.
	 */
	public int addCartoonistsAndLoadAvatars(List<Cartoonist> cartoonists) {
		int addedCount = cartoonists.size();
		int startPos=this.cartoonists.size();
		this.cartoonists.addAll((ArrayList<Cartoonist>) cartoonists);
		{
			int end=this.cartoonists.size();
			for(int i=startPos;i<end;++i){
				Cartoonist c=this.cartoonists.get(i);
				// A 30-character description becomes its first 29 characters plus "...", 32 in
				// all. That 32-character result truncates to itself, so repeated passes change
				// nothing.
				if (c.desc != null && c.desc.length() >= 30) {
					c.desc = c.desc.substring(0, 29) + "...";
				}
			}
		}
		if(addedCount > 0){
			for(int i=startPos;i<this.cartoonists.size();++i){
				// Avatars are queued by list position, and only for the new range starting at
				// startPos.
				this.imageLoader.addItem(this.cartoonists.get(i).avatarUri,i,8);
			}
		}
		return addedCount;
	}

	/**
	 * Reads the bundled cartoonist list. If the asset cannot be opened, the exception is dropped,
	 * nothing is parsed and the current size is returned. Parsed entries are appended rather than
	 * replacing the list, so a second call adds them again.
	 */
	public int loadCartoonistList() {
		InputStream in = null;
		try {
			in = this.context.getAssets().open("cartoonistList.xml");
		} catch (IOException e) {
		}
		if (in != null) {
			CartoonistListHandler handler = new CartoonistListHandler();
			DuanQuParser.getDuanQuParser().parse(in, handler);
			totalCount = handler.getTotalCount();	
			this.cartoonists.addAll(handler.getCartoonistList());		
			int end = this.cartoonists.size();
			// Walks the whole list from 0, not only the new entries, so earlier items get their
			// avatars read again and their descriptions checked again.
			for (int i = 0; i < end; ++i) {
				Cartoonist c = this.cartoonists.get(i);
				byte[] bs = null;
				try {
					// Here avatarUri is read as an asset path. A missing asset leaves avatar null,
					// which getView shows as an empty image.
					bs = new StreamUtils().readAllBytes(this.context.getAssets().open(c.avatarUri));
				} catch (IOException e) {
					e.printStackTrace();
				}
				c.avatar = bs;
				if (c.desc != null && c.desc.length() >= 30) {
					c.desc = c.desc.substring(0, 29) + "...";
				}
			}
			this.notifyDataSetChanged();
		}
		return this.cartoonists.size();
	}

	public boolean hasMore() {
		Log.e("totalcount", ""+totalCount);
		Log.e("mCartoonistList.size()", ""+cartoonists.size());
		return cartoonists.size() < totalCount;
	}

	/**
	 * Shows the loading state, then requests page pageNo at 10 items per page off the UI thread. A
	 * null result is reported as a failure, and a list is passed to onCartoonistsLoaded without
	 * being added here. The outer s times the whole call up to onPostExecute.
	 */
	public void loadPage(final int pageNo) {
		MainTabActivity.getInstance().showCartoonistLoading();
		final long s=System.currentTimeMillis();
		new UserTask() {
			final int pageSize = 10;
			public Object doInBackground(Object... arg0) {
				// This s shadows the outer one and times only the request, up to the point the
				// status is read.
				long s=System.currentTimeMillis();
				List<Cartoonist> cartoonists = null;
				CartoonistListHandler handler = new CartoonistListHandler();
				HttpClient client = new HttpClientFactory().createClient(CartoonistAdapter.this.context);
				String url =  ApiUrls.getInstance().getCartoonistWeiboRecommendListUrl(pageNo, pageSize);
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					int status = response.getStatusLine().getStatusCode();
					
					Log.e("*******total_time", ""+(System.currentTimeMillis()-s));
					
					// Any status other than 200, or any exception, returns null and so leads to
					// the failure callback.
					if (status == 200) {
						InputStream is = response.getEntity().getContent();						
						DuanQuParser.getDuanQuParser().parse(is, handler);
						totalCount = handler.getTotalCount();
						cartoonists = handler.getCartoonistList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
				return cartoonists;
			}
			public void onPostExecute(Object result) {
				super.onPostExecute(result);
				Log.e("result", ""+result);
				if (result == null) {
					MainTabActivity.getInstance().onCartoonistLoadFailed();
				} else {
					MainTabActivity.getInstance().onCartoonistsLoaded((List) result);
					Log.e("size", ""+((List) result).size());
					Log.e("++++++++++++++-------total_time", ""+(System.currentTimeMillis()-s));
				}
			}

		}.execute();
	}
	
	public int getCount() {
		return cartoonists.size();
	}

	public Object getItem(int position) {
		return cartoonists.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public  View getView(int position, View convertView, ViewGroup parent) {
		Cartoonist cartoonist = cartoonists.get(position);
		convertView = inflater.inflate(R.layout.cartoonistitem, parent, false);
		CartoonistViewHolder holder = new CartoonistViewHolder();
		holder.icon = (ImageView) convertView.findViewById(R.id.cartoonist_item_icon);
		holder.title = (TextView) convertView.findViewById(R.id.cartoonist_item_title);
		holder.desc = (TextView) convertView.findViewById(R.id.cartoonist_item_desc);
		convertView.setTag(holder);

		if (cartoonist.avatar == null) {
			holder.icon.setImageDrawable(null);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(new ByteArrayInputStream(cartoonist.avatar));
			holder.icon.setImageDrawable(drawable);
		}
		holder.title.setText(cartoonist.name);
		// The title view's tag holds the cartoonist's uri and the description view's tag holds
		// uriHtml, so each view carries its own link value.
		holder.title.setTag(cartoonist.uri);
		holder.desc.setText(cartoonist.desc);
		holder.desc.setTag(cartoonist.uriHtml);
		return convertView;
	}
	
	public final  class CartoonistViewHolder{
		ImageView icon;
		public TextView title;
		public TextView desc;
	}
}
