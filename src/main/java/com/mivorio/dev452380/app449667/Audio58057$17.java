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
      this.this$0.infoTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // With no track info, artist, album and year are set to empty strings so values from a
      // previous track are not kept.
      if (trackinfo != null)
      {
         this.this$0.trackInfoArtist = trackinfo.artist;
         this.this$0.trackInfoAlbum = trackinfo.album;
         this.this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio58057.refreshDisplay(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
   }
}
