/*
 * Runs in place of a tag or remote lookup for an Audio58057 item and opens dialog 2 holding only
 * what the item itself carries.
 */
package com.mivorio.dev452380.app449667;

/**
 * Shows the item with only its title and description. Every other field is emptied, and the position is
 * reset before the fields are set.
 */
final class Audio58057OwnInfoRunnable
   implements Runnable
{
   final Audio58057 activity;
   final AudioItem item;

   Audio58057OwnInfoRunnable(Audio58057 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // The same sequence as a successful lookup, without artist, album or year.
      this.activity.removeDialog(3);
      // The pending task and its item are dropped before any field is written.
      this.activity.infoTask = null;
      this.activity.trackInfoItem = null;
      // Unlike the asset callback, this path resets the scroll position before the fields are set
      // and the display is redrawn, not after.
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio58057.refreshDisplay(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
