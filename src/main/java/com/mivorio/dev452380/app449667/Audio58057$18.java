package com.mivorio.dev452380.app449667;

/**
 * Shows the item with only its title and path. Every other field is emptied, and the position is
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
      // The same sequence as a successful lookup, without artist, album or genre.
      this.this$0.removeDialog(3);
      Audio58057.clearTrackInfo(this.this$0);
      Audio58057.resetPosition(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackPath = this.val$item.path;
      Audio58057.refreshDisplay(this.this$0);
      this.this$0.hasTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
