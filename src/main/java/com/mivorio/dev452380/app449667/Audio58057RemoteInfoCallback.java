/*
 * Receives a remote status lookup for one Audio58057 item. A loaded result goes to the activity's
 * showTrackInfo with that item, and the failing URL is recorded for two error codes.
 */
package com.mivorio.dev452380.app449667;

final class Audio58057RemoteInfoCallback implements RemoteInfoTask.LoadCallback
{
   final Audio58057 activity;
   final AudioItem item;

   Audio58057RemoteInfoCallback(Audio58057 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code)
   {
      // Only codes ERROR_FORMAT and ERROR_HTTP keep the stream's URL in lastFailedUrl; other codes are dropped.
      if (code == RemoteInfoTask.ERROR_FORMAT || code == RemoteInfoTask.ERROR_HTTP) {
         // Each qualifying error overwrites the URL stored by an earlier one.
         this.activity.lastFailedUrl = url;
      }
   }

   @Override
   public final void onLoaded(LoadResult result)
   {
      // The item passed on is the one captured at construction.
      this.activity.showTrackInfo(this.item, result);
   }
}
