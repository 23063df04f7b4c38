/*
 * Builds a plain ListView from TITLES plus one extra entry and maps a tap by its position.
 * Positions within SCREENS start that activity, and any later position runs
 * Googleplay_1614433094_2e9003326a's runIntent. SCREENS and TITLES are parallel arrays, so entry i
 * of each must describe the same screen and both must keep the same length.
 */
package com.mivorio.dev452380.app449667;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

// The app's start: lists the audio screens and opens the one tapped; the last entry opens the store.
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Order matters: an index here is a list position and is matched with the TITLES entry at the
	 * same index.
	 */
	static final Class<?>[] SCREENS = {
			Audio58054.class,
			Audio58055.class,
			Audio58057.class,
			Audio58058.class,
			Audio58059.class,
			Audio58060.class,
			Audio58061.class,
			Audio58062.class,
	};
	static final int[] TITLES = {
			R.string.Audio58054_activity_title,
			R.string.Audio58055_activity_title,
			R.string.Audio58057_activity_title,
			R.string.Audio58058_activity_title,
			R.string.Audio58059_activity_title,
			R.string.Audio58060_activity_title,
			R.string.Audio58061_activity_title,
			R.string.Audio58062_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> entries = new ArrayList<>();
		for (int title : TITLES) {
			entries.add(getString(title));
		}
		// The extra entry goes after all the titles, so its position is SCREENS.length.
		entries.add(getString(R.string.rate_this_app));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The extra entry's position equals SCREENS.length, so it is the one that takes the else
		// branch.
		if (position < SCREENS.length) {
			startActivity(new Intent(this, SCREENS[position]));
		} else {
			new Googleplay_1614433094_2e9003326a().runIntent(this);
		}
	}
}
