/*
 * Builds and attaches a sliding ad curtain once app data arrives. Callers set container,
 * layoutRes, position, visibleCount, requestType and context before onDataLoaded runs, because it
 * reads all of them. A nonzero result builds a CurtainLayout that holds a switcher button and an
 * inflated content view with one row per app in AdDataStore.apps. It wraps that curtain in a
 * RelativeLayout with an optional dim layer and adds the wrapper to container. onShown and
 * onHidden swap the curtain's transition, and onHidden also resets it and starts a DataRequestTask
 * over the first visibleCount apps.
 */
package com.solsalio.View;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import com.solsalio.data.AdDataStore;
import com.solsalio.data.CurtainCallback;
import com.solsalio.data.DataRequestTask;
import com.solsalio.util.AdConstants;
import com.solsalio.util.ImageLoadTask;
import com.solsalio.util.LocaleUtil;
import com.solsalio.util.ResourceUtil;
import com.solsalio.model.AppInfo;
import com.solsalio.anim.AnimationDirection;
import com.solsalio.anim.FadeAnimation;
import com.solsalio.anim.SlideAnimation;

/**
 * This class is a utility class of CurtainPanel. It provides some helpful
 * methods to facilitate creating CurtainLayout object
 * 
 */
public final class CurtainBuilder implements CurtainEventHandler,
        CurtainCallback {

	public int layoutRes;

	public CurtainLayout curtain;

	public int position;

	public ViewGroup container;

	public int visibleCount;

	public int requestType;

	Context context;

    public View contentView;

    public View switcherButton;

	@Override
	public void onDataLoaded(int resultType) {
		// Zero is treated as failure, so nothing is built and only a log line is written.
		if (resultType != 0) {
			// Never show more apps than are loaded
			int size = AdDataStore.apps.size();
			// For example, a visibleCount of 5 with 3 loaded apps becomes 3, while 2 stays 2; this
			// keeps onHidden's subList(0, visibleCount) inside the list.
			visibleCount = visibleCount <= size ? visibleCount : size;

			ViewGroup container = this.container;
			final int layoutRes = this.layoutRes;

			final int position = this.position;

			// Position 0 anchors the content and the curtain to the parent's top, and any other
			// value anchors them to the bottom.
			int showPos = (position == 0 ? RelativeLayout.ALIGN_PARENT_TOP
			        : RelativeLayout.ALIGN_PARENT_BOTTOM);

			// 新建帘子
			curtain = new CurtainLayout(this.context, position);
			// Id 0 makes onShown pick a slide and onHidden pick a fade for this curtain.
			curtain.setId(0);
			curtain.setEventHandler(this);
			curtain.setTransition(new SlideAnimation(AnimationDirection.OUT));

			// 展开按钮
			Button btn = new Button(this.context);
			btn.setBackgroundDrawable(this.context
			        .getResources()
			        .getDrawable(
			                position == 0 ? ResourceUtil
			                        .getDrawableId("exchange_top_switcher_collapsed_background")
			                        : ResourceUtil
			                                .getDrawableId("exchange_bottom_switcher_collapsed_background")));
			RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.FILL_PARENT, LocaleUtil
			                .dipToPx(AdConstants.SWITCHER_HEIGHT, this.context));
			// The button is stored on the curtain as well, because onShown and onHidden read it
			// from there.
			curtain.switcherButton = btn;
			switcherButton = btn;
			// 内容

			contentView = View.inflate(this.context, layoutRes, null);
			LinearLayout appListLayout = (LinearLayout) contentView
			        .findViewById(ResourceUtil.getIdByName("horizontalScrolView_list_id"));

			// 添加应用

			List<AppInfo> apps = AdDataStore.apps;
			LayoutInflater inflater = (LayoutInflater) this.context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Every loaded app gets a row, since visibleCount does not limit this loop.
			for (AppInfo app : apps) {

				RelativeLayout buttonLayout = (RelativeLayout) inflater
				        .inflate(ResourceUtil
				                .getLayoutId("exchange_scroll_view_list_item"), null);
				// The click listener does nothing; ItemTouchListener consumes the touches and
				// opens the install dialog.
				buttonLayout.setOnClickListener(new ItemClickListener(this));
				buttonLayout.setOnTouchListener(new ItemTouchListener(this, app));
				appListLayout.addView(buttonLayout);

				TextView temp = (TextView) buttonLayout
				        .findViewById(ResourceUtil.getIdByName("appName"));
				temp.setText(app.name);

				final ImageView icon = (ImageView) buttonLayout
				        .findViewById(ResourceUtil.getIdByName("appIcon"));

				new ImageLoadTask(this.context, icon, app.iconUrl, true).start();
			}
			// The content starts hidden, so at first the curtain shows only the switcher.
			contentView.setVisibility(View.GONE);
			curtain.contentView = contentView;
			RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.FILL_PARENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentLayout.addRule(showPos);
			// In a RelativeLayout later children draw above earlier ones, so the button is added
			// after the content at the top and before it at the bottom.
			if (position == 0) {
				curtain.addView(contentView, contentLayout);
				curtain.addView(btn, btnLayout);
			} else {
				curtain.addView(btn, btnLayout);
				curtain.addView(contentView, contentLayout);
			}
			curtain.prepare();

			RelativeLayout viewParent = new RelativeLayout(this.context);
			RelativeLayout.LayoutParams parentLayout = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);
			viewParent.setLayoutParams(parentLayout);
			// Color.alpha(0) is 0, which gives the wrapper a fully transparent background.
			viewParent.setBackgroundColor(Color.alpha(0));

			if (AdConstants.SHOW_DIM_BACKGROUND) {
				RelativeLayout bgLayout = new RelativeLayout(this.context);
				bgLayout.setId(100);
				bgLayout.setVisibility(View.GONE); // First time, hide this
				                                   // layout
				bgLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.FILL_PARENT,
				        RelativeLayout.LayoutParams.FILL_PARENT));
				// An alpha of 200 out of 255 is black at about 78 percent opacity; this layer is
				// added before the curtain, so it draws beneath it.
				bgLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
				viewParent.addView(bgLayout);
				curtain.backgroundLayout = bgLayout;
			}

			RelativeLayout.LayoutParams curtainLayout = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);
			curtainLayout.addRule(showPos);
			viewParent.addView(curtain, curtainLayout);

			container.addView(viewParent);
		} else {
			// get data failed
			Log.i(AdConstants.LOG_TAG, "failed to get request data");
		}
	}

	@Override
	public void onShown(CurtainLayout curtain) {
		// The id picks the next transition: 0 gets a slide and any other id a fade, the reverse of
		// onHidden.
		if (curtain.getId() == 0) {
			curtain.setTransition(new SlideAnimation(AnimationDirection.OUT));
		} else {
			curtain.setTransition(new FadeAnimation(AnimationDirection.OUT));
		}

		curtain.switcherButton.setVisibility(View.VISIBLE);

	}

	@Override
	public void onHidden(CurtainLayout curtain) {
		if (curtain.getId() == 0) {
			curtain.setTransition(new FadeAnimation(AnimationDirection.OUT));
		} else {
			curtain.setTransition(new SlideAnimation(AnimationDirection.OUT));
		}

		curtain.switcherButton.setVisibility(View.VISIBLE);

		// The curtain is reset before the request starts; subList is a view backed by
		// AdDataStore.apps and bounded by the clamp in onDataLoaded.
		curtain.reset();
		new DataRequestTask(
				0,
				context,
				AdDataStore.apps.subList(0, visibleCount),
				requestType, 2, 0).start();

	}

}
