package com.mivorio.dev452380.app449667;

/**
 * Replaces dialog 3 with dialog 2, filling the track info fields from the result and the item.
 */
final class Audio58062$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio58062 this$0;

	Audio58062$17(Audio58062 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo result) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.trackInfoTitle = this.item.title;
		if (result != null) {
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year;
		} else {
			// A null result blanks artist, album and year, so values from an earlier item are
			// never shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.prepareTrackInfoDisplay();
		// Set before showDialog so the flag is already true when dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoView();
		this.this$0.showDialog(2);
    }
}
