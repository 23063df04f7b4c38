package com.mivorio.dev452380.app449667;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio58062$19 implements Runnable {
	final Audio58062 this$0;

	Audio58062$19(Audio58062 activity) {
		this.this$0 = activity;
	}
	
	@Override
    public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
