package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio58058 audio;

  TrackInfoErrorRunnable(Audio58058 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    return;
  }
}
