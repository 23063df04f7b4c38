/*
 * Completes Audio58057's asset tag lookup. It drops the finished task and its item, copies the
 * tags, or blanks, into the activity's info fields, and redraws through Audio58057.refreshDisplay.
 * It then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev452380.app449667;

final class Audio58057AssetInfoCallback
   implements TrackInfoCallback
{
   final Audio58057 activity;
   final AudioItem item;

   Audio58057AssetInfoCallback(Audio58057 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Removes dialog 3 and clears the old details before filling in this item, then shows dialog
      // 2 once the display has been refreshed.
      this.activity.removeDialog(3);
      // The finished task and its item are released here, before any field is written.
      this.activity.infoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // With no track info, artist, album and year are set to empty strings so values from a
      // previous track are not kept.
      if (trackinfo != null)
      {
         this.activity.trackInfoArtist = trackinfo.artist;
         this.activity.trackInfoAlbum = trackinfo.album;
         this.activity.trackInfoYear = trackinfo.year;
      } else
      {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Redrawing happens after all six fields are set, so the display reflects this item only.
      Audio58057.refreshDisplay(this.activity);
      this.activity.showingTrackInfo = true;
      // The scroll position is reset after the redraw and before dialog 2 opens, so the dialog
      // starts at the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showDialog(2);
   }
}
