package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class Audio58059$19
    implements Runnable
{

    Audio58059$19(Audio58059 audio58059)
    {
        this$0 = audio58059;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio58059 this$0;
}
