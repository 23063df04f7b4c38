/*
 * Replaces dialog 3 with track-info dialog 2 for an AudioItem, filling in only the item's title
 * and description and leaving the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev452380.app449667;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio58058 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio58058 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.refreshTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Called after all fields are set and before showing, so dialog 2 sees the final values.
    this.audio.prepareTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
