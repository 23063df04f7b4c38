package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class Audio58055$19 implements Runnable {
	final Audio58055 activity;

	Audio58055$19(Audio58055 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// Leaves the info fields and showingTrackInfo untouched, and dialog 2 is not shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
