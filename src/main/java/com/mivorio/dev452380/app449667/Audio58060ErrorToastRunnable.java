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
    	// Removes dialog 3 and shows a toast in place of the track info dialog.
    	outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio58060 outer;
}
