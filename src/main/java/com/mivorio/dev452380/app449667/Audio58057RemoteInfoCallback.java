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
      // Only codes -3 and -1 keep the stream's URL in lastFailedUrl; other codes are dropped.
      if (code == -3 || code == -1) {
         this.activity.lastFailedUrl = url;
      }
   }

   @Override
   public final void onLoaded(LoadResult result)
   {
      this.activity.showTrackInfo(this.item, result);
   }
}
