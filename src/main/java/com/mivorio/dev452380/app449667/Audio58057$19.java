package com.mivorio.dev452380.app449667;

import android.widget.Toast;

final class Audio58057$19
   implements Runnable
{
   final Audio58057 this$0;

   Audio58057$19(Audio58057 audio58057)
   {
      this.this$0 = audio58057;
   }

   @Override
   public final void run()
   {
      // Closes dialog 3 and shows a long toast; nothing else about the track is changed.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
