package com.mivorio.dev452380.app449667;

final class Audio58057$16 implements RemoteInfoTask.LoadCallback
{
   final Audio58057 this$0;
   final AudioItem val$item;

   Audio58057$16(Audio58057 audio58057, AudioItem audiotem)
   {
      this.this$0 = audio58057;
      this.val$item = audiotem;
   }

   @Override
   public final void onError(String s, int i)
   {
      // Only codes -3 and -1 keep the stream's URL in lastHtml; other codes are dropped.
      if (i == -3 || i == -1) {
         this.this$0.lastHtml = s;
      }
   }

   @Override
   public final void onLoaded(LoadResult loadresult)
   {
      this.this$0.showTrackInfo(this.val$item, loadresult);
   }
}
