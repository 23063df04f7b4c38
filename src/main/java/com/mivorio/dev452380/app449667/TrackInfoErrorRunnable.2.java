package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio58061 outer;

    TrackInfoErrorRunnable(Audio58061 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
