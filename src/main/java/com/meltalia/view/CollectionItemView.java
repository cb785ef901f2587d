/*
 * One row in the collection list. The constructor inflates the collectionitem layout, stores its
 * child views in a ViewHolder set as this view's tag, and wires the recover, stop and delete
 * buttons to the CollectionAdapter. bind points the row at a Collection and redraws it. The click
 * listeners read the collection field when they fire, so a reused row acts on whichever Collection
 * was bound to it last. A state of 3 shows the description text; any other state shows progress
 * with a recover/stop pair instead.
 */
package com.meltalia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltalia.adapter.CollectionAdapter;
import com.meltalia.cartoon.R;
import com.meltalia.download.BitmapScaler;
import com.meltalia.download.NetworkUtils;
import com.meltalia.data.Collection;

import java.io.ByteArrayInputStream;

public class CollectionItemView extends LinearLayout {

	/**
	 * Cached child views, so bind does not repeat findViewById lookups; the outer view's tag holds
	 * this holder.
	 */
	public final class ViewHolder {
		ImageView icon;
		public TextView title;
		TextView desc;
		LinearLayout deleteButton;
		ProgressBar progressBar;
		TextView progressDesc;
		ImageView recoverButton;
		ImageView stopButton;
		View buttonGroup;
	}

	private Context context;
	/**
	 * Receives download start/stop and removal requests from the buttons.
	 */
	CollectionAdapter controller;

	/**
	 * Set by bind and read by the button listeners; null until bind is first called.
	 */
	private Collection collection;
	private ViewHolder holder;
	
	public CollectionItemView(final Context context,
			CollectionAdapter controller) {
		super(context);

		this.context = context;
		this.controller = controller;

		/* 填充 */
		LayoutInflater mInflater = LayoutInflater.from(getContext());
		// Inflated without a parent and then added below with explicit fill-width, wrap-height
		// layout params.
		View item = mInflater.inflate(R.layout.collectionitem, null);

		/* 设置布局内容 */
		holder = new ViewHolder();

		holder.icon = (ImageView) item.findViewById(R.id.collection_icon);
		holder.title = (TextView) item.findViewById(R.id.collection_title);
		holder.desc = (TextView) item.findViewById(R.id.collection_desc);
		holder.deleteButton = (LinearLayout) item
				.findViewById(R.id.collect_delete);

		holder.progressBar = (ProgressBar) item
				.findViewById(R.id.downloaditem_progress);
		holder.progressDesc = (TextView) item
				.findViewById(R.id.downloaditem_progressdesc);
		holder.buttonGroup = (View) item.findViewById(R.id.downloaditem_btngroup);
		holder.recoverButton = (ImageView) item.findViewById(R.id.downloaditem_recover);
		// Starting values: recover disabled, stop enabled; bind resets both for every non-3 state.
		holder.recoverButton.setEnabled(false);
		holder.stopButton = (ImageView) item.findViewById(R.id.downloaditem_stop);
		holder.stopButton.setEnabled(true);

		holder.recoverButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recover and stop both check for a network first; when offline they show a toast
				// and never call the controller.
				if(!NetworkUtils.isOnline(CollectionItemView.this.context)){
					Toast.makeText(CollectionItemView.this.context,CollectionItemView.this.context.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
				} else {
					CollectionItemView.this.controller.startDownload(collection);
				}
			}
		});
		holder.stopButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  if( !NetworkUtils.isOnline(CollectionItemView.this.context) ){
				  Toast.makeText(CollectionItemView.this.context,CollectionItemView.this.context.getString(R.string.net_msg_nonet), Toast.LENGTH_SHORT).show();
			  } else {
				  CollectionItemView.this.controller.stopDownload(collection);
			  }
			}
		});

		holder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the item shown when the dialog opens is the one removed
				final Collection toRemove = collection;
				new AlertDialog.Builder(CollectionItemView.this.context)
						.setIcon(R.drawable.danqootip)
						.setTitle(R.string.duanqu_title)
						.setMessage(R.string.collect_delete)
						.setPositiveButton(R.string.btn_delete,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										CollectionItemView.this.controller
												.removeCollection(toRemove);
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		// The inflated layout becomes this LinearLayout's only child and fills its width.
		addView(item, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		/* set tag for outer layout */
		setTag(holder);
	}

	/**
	 * Must run before any button is clicked, because the listeners use the Collection stored here.
	 */
	public final void bind(Collection collectItem) {
		collection = collectItem;

		if (collection.icon != null) {

			Resources r = context.getResources();
			// The bundled cartoonworksicon drawable is decoded only to get the target width for
			// scaling.
			Bitmap bitmap = BitmapFactory.decodeResource(r,
					R.drawable.cartoonworksicon);

			BitmapScaler bscaler = new BitmapScaler(context);
			// The scaled bytes are written back into the Collection, so a later bind scales the
			// already scaled image again; a null result clears the icon.
			collection.icon = bscaler.scaleToWidth(collection.icon,
					bitmap.getWidth());
			if (collection.icon != null) {
				holder.icon.setImageDrawable(new BitmapDrawable(
						new ByteArrayInputStream(collection.icon)));
			} else {
				holder.icon.setImageDrawable(null);
			}
		} else {
			holder.icon.setImageDrawable(null);
		}
		holder.title.setText(collection.title);
		// The title view's tag carries the bound Collection alongside its text.
		holder.title.setTag(collection);
		holder.desc.setText(collection.desc);

		if (collection.state == 3) {
			holder.desc.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.recoverButton.setVisibility(View.GONE);
			holder.stopButton.setVisibility(View.GONE);
			holder.progressDesc.setVisibility(View.GONE);
		} else {
			// State 1 enables recover and shows its "show" image while stop is disabled; any other
			// non-3 state does the reverse.
			if (collection.state == 1) {
				holder.recoverButton.setEnabled(true);
				holder.stopButton.setEnabled(false);
				holder.recoverButton.setImageResource(R.drawable.btn_recover_show);
				holder.stopButton.setImageResource(R.drawable.btn_stop_hide);
			} else {
				holder.recoverButton.setEnabled(false);
				holder.stopButton.setEnabled(true);
				holder.recoverButton.setImageResource(R.drawable.btn_recover_hide);
				holder.stopButton.setImageResource(R.drawable.btn_stop_show);
			}
			// A total of 0 is changed to 1 in the Collection itself, so the division below cannot
			// divide by zero.
			if (collection.totalLength == 0) {
			    collection.totalLength = 1;
			}
			// Multiplying before dividing keeps integer precision: 350 of 1000 gives 35000 / 1000
			// = 35, shown as "35%".
			long percent = collection.currentLength * 100
					/ collection.totalLength;
			holder.progressBar.setProgress((int) percent);
			holder.progressDesc.setText(Long.toString(percent) + "%");

			holder.desc.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.recoverButton.setVisibility(View.VISIBLE);
			holder.stopButton.setVisibility(View.VISIBLE);
			holder.progressDesc.setVisibility(View.VISIBLE);
		}
		// The button group is made visible for every state, including state 3.
		holder.buttonGroup.setVisibility(View.VISIBLE);
	}
}
