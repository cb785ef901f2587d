/*
 * Shows the about screen full screen with no title bar and, once ad data has loaded, adds an ad
 * view into the screen's root layout. Resume and pause are reported to the stats agent.
 */
package com.meltalia.cartoon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import com.analytics.agent.StatsAgent;
import com.solsalio.View.AdViewFactory;

public class AboutActivity extends Activity{
	
	private LinearLayout rootLayout;
	AdViewFactory adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		rootLayout = (LinearLayout)findViewById(R.id.about_root_layout);
		com.solsalio.util.AdSettings.F = true;
		com.solsalio.util.AdSettings.v = false;
		// The result arrives through a callback. A result of 0 is only logged, and the screen
		// stays without the ad; any other value builds the ad view inside rootLayout.
		com.solsalio.data.AdDataLoader.load(this, new com.solsalio.data.CurtainCallback() {			
			@Override
			public void onDataLoaded(int result) {//0为失败
				if(result == 0) {
					Log.i("exchange", "failed to get request data");
				} else {
					adView = new AdViewFactory();
					adView.addView(AboutActivity.this, rootLayout, 4);
				}
			}
		});
	}
	
	 @Override
	    public void onResume() {
	            super.onResume();
	            // Any exception from the stats agent is caught and printed, so it cannot crash the
	            // lifecycle callback.
	            try {
	                StatsAgent.onResume(this);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	    }

	    @Override
	    public void onPause() {
	            super.onPause();
	            try {
	                StatsAgent.onPause(this);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	    }

}
