package com.mivorio.dev452380.app449667;

import android.app.Activity;
import android.widget.Toast;

/**
 * Serves Audio58054, Audio58058 and Audio58061 alike: each is the Activity it is given.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Activity audio;

  TrackInfoErrorRunnable(Activity audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
