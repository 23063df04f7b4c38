/*
 * Receives looked-up TrackInfo for an AudioItem, closes dialog 3, fills Audio58058's track-info
 * fields from the lookup and the item, and opens dialog 2.
 */
package com.mivorio.dev452380.app449667;

final class TrackInfoReadyCallback
  implements TrackInfoCallback
{
  final Audio58058 audio;
  final AudioItem item;

  TrackInfoReadyCallback(Audio58058 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null lookup still shows the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (info != null) {
    	this.audio.trackInfoArtist = info.artist;
    	this.audio.trackInfoAlbum = info.album;
    	this.audio.trackInfoYear = info.year;
    }
    else {
    	this.audio.trackInfoArtist = "";
    	this.audio.trackInfoAlbum = "";
    	this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.prepareTrackInfo();
    this.audio.showingTrackInfo = true;
    // The dialog is refreshed after prepareTrackInfo, so it shows the values that were just set.
    this.audio.refreshTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
