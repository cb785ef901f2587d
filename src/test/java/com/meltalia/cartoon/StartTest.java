package com.meltalia.cartoon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.meltalia.data.Cartoon;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void offlineStartOpensTheTabsWithTheBundledCartoons() {
		TestSupport.device(false);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent main = TestSupport.nextStarted(loading, 15000);
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(0, main.getIntExtra("netType", -1));
		List<Cartoon> cartoons = (List<Cartoon>) main.getSerializableExtra("cartoonList");
		assertEquals(3, cartoons.size());

		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		TestSupport.idle();
		ListView list = (ListView) tabs.findViewById(R.id.mainlist);
		assertEquals(cartoons.get(0).title, ((Cartoon) list.getItemAtPosition(0)).title);
	}
}
