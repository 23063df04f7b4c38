/*
 * Checks the home screen of MainActivity: its list holds one row per screen title, followed by a
 * final store entry. Tapping the store entry views the market link when an app resolves it, and
 * otherwise views the web store page. A last test reads the Glide singleton's private decodeFormat
 * field by reflection.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String MARKET = "market://details?id=com.mivorio.dev452380.app449667";

	private ListView startHome() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		// The home list is taken to be the first child of the content view.
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void homeListsTheScreensAndTheStoreEntry() {
		ListView list = startHome();
		// One more row than SCREENS, for the store entry that comes last.
		assertEquals(MainActivity.SCREENS.length + 1, list.getAdapter().getCount());
		for (int i = 0; i < MainActivity.TITLES.length; i++) {
			assertEquals(RuntimeEnvironment.getApplication().getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
		}
		assertEquals("Rate this app", list.getAdapter().getItem(MainActivity.SCREENS.length));
	}

	@Test
	public void storeEntryViewsTheMarketLinkWhenAStoreAppHandlesIt() {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "store.app";
		store.activityInfo.name = "StoreActivity";
		// Registering a resolver for the market intent makes it appear handled, which selects the
		// market link over the web page.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
		assertEquals(MARKET, clickStoreEntry().getData().toString());
	}

	@Test
	public void storeEntryFallsBackToTheWebStore() {
		// No resolver is registered here, so the click falls back to the web address.
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev452380.app449667",
				clickStoreEntry().getData().toString());
	}

	private Intent clickStoreEntry() {
		ListView list = startHome();
		int last = list.getAdapter().getCount() - 1;
		// The last adapter position is the store entry; position and id are passed alike.
		list.performItemClick(null, last, last);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started;
	}

	@Test
	public void glideAppliesTheConfigurationFromTheManifest() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is private, so it is read by reflection; identity comparison is enough for
		// an enum constant.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertTrue(format.get(glide) == DecodeFormat.PREFER_ARGB_8888);
	}
}
