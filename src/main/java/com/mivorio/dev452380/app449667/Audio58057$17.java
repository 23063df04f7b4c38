package com.mivorio.dev452380.app449667;

final class Audio58057$17
   implements TrackInfoCallback
{
   final Audio58057 this$0;
   final AudioItem val$item;

   Audio58057$17(Audio58057 audio58057, AudioItem audiotem)
   {
      this.this$0 = audio58057;
      this.val$item = audiotem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Removes dialog 3 and clears the old details before filling in this item, then shows dialog
      // 2 once the display has been refreshed.
      this.this$0.removeDialog(3);
      Audio58057.clearTrackInfo(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // With no track info, artist, album and genre are set to empty strings so values from a
      // previous track are not kept.
      if (trackinfo != null)
      {
         this.this$0.trackArtist = trackinfo.artist;
         this.this$0.trackAlbum = trackinfo.album;
         this.this$0.trackGenre = trackinfo.genre;
      } else
      {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }
      this.this$0.trackComment = "";
      this.this$0.trackPath = this.val$item.path;
      Audio58057.refreshDisplay(this.this$0);
      this.this$0.hasTrackInfo = true;
      Audio58057.resetPosition(this.this$0);
      this.this$0.showDialog(2);
   }
}
