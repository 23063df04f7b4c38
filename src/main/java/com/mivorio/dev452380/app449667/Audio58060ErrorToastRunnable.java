/*
 * Failure step of Audio58060's track-info lookup. It keeps only the activity and leaves the info
 * fields and showingTrackInfo as they were.
 */
package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class Audio58060ErrorToastRunnable implements Runnable
{

    Audio58060ErrorToastRunnable(Audio58060 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
    	// Removes the progress dialog and shows a toast in place of the track info dialog.
    	outer.removeDialog(Audio58060.DIALOG_PROGRESS_GET_TRACK_INFO);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio58060 outer;
}
