/*
 * Failure step of Audio58057's track-info lookup. It leaves infoTask, trackInfoItem and every info
 * field as they were, and never opens dialog 2.
 */
package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class Audio58057ErrorToastRunnable
   implements Runnable
{
   final Audio58057 activity;

   Audio58057ErrorToastRunnable(Audio58057 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      // Closes dialog 3 and shows a long toast; nothing else about the track is changed.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
