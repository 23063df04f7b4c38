package com.mivorio.dev452380.app449667;

/**
 * Shows the item with only its title and description. Every other field is emptied, and the position is
 * reset before the fields are set.
 */
final class Audio58057$18
   implements Runnable
{
   final Audio58057 this$0;
   final AudioItem val$item;

   Audio58057$18(Audio58057 audio58057, AudioItem audiotem)
   {
      this.this$0 = audio58057;
      this.val$item = audiotem;
   }

   @Override
   public final void run()
   {
      // The same sequence as a successful lookup, without artist, album or year.
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio58057.refreshDisplay(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
