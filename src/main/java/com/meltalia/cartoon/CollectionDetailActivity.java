/*
 * Shows a stored collection's cover and one read button. The cover is decoded from the local path
 * passed in the extras, so no network is used. The read button opens BrowserActivity for that
 * collection id with origin 1 and labelorigin 1, and then closes this screen so Back does not
 * return to it.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.meltalia.download.FileStorage;

import java.io.IOException;
import java.io.InputStream;

public class CollectionDetailActivity extends Activity {

	private Button readButton;
	private ReadButtonListener readClickListener;
	private ImageView coverView;
	private String coverLocalPath;
	private int collectionId;
	private String title;
	private String author;
	private int spare1=0;
	private int spare2=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.collectiondetail);

		//获取详情参数
		this.coverLocalPath = this.getIntent().getStringExtra("coverLocalPath");
		// When the extra is missing, the id defaults to 0 and is passed on unchanged to the
		// browser.
		this.collectionId = this.getIntent().getIntExtra("collectionId", 0);
		this.title = this.getIntent().getStringExtra("title");
		this.author=this.getIntent().getStringExtra("author");
		
	    this.coverView=(ImageView)findViewById(R.id.collectiondetail_cover);
		// The cover is read from the stored local path, and the file is closed after. If decoding
		// fails, the bitmap is null and the view shows nothing.
		InputStream coverStream = FileStorage.openInputStream(this.coverLocalPath);
		Bitmap bitmap=BitmapFactory.decodeStream(coverStream);
		if (coverStream != null) {
			try {
				coverStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A null bitmap, from a failed decode or a missing file, clears the image view.
		this.coverView.setImageBitmap(bitmap);
		
		// Initialize the button click listener
		this.readClickListener = new ReadButtonListener();
		this.readButton = (Button) findViewById(R.id.read_btn);
		this.readButton.setOnClickListener(this.readClickListener);
	}

	
	final class ReadButtonListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			((Button)view).getText().toString();
			Intent intent = new Intent(
					CollectionDetailActivity.this,
					BrowserActivity.class);
			intent.putExtra("title", CollectionDetailActivity.this.title);
			intent.putExtra("author", CollectionDetailActivity.this.author);
			intent.putExtra("id", CollectionDetailActivity.this.collectionId);
			// origin 1 and labelorigin 1 match the values CartoonDetailActivity sends when it
			// reads a finished download.
			intent.putExtra("origin", 1);
			intent.putExtra("labelorigin", 1);
			CollectionDetailActivity.this.startActivity(intent);
			// finish() removes this screen from the back stack, so Back from the browser skips it.
			CollectionDetailActivity.this.finish();
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Analytics errors are caught and printed so that onResume always completes.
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
