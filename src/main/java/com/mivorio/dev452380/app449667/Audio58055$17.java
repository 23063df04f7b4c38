package com.mivorio.dev452380.app449667;

final class Audio58055$17 implements TrackInfoCallback {
	final Audio58055 activity;
	final AudioItem val$item;

	Audio58055$17(Audio58055 audio, AudioItem item) {
		activity = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the lookup stopped before the fields are filled. A null info
		// leaves artist, album and genre empty. Dialog 2 is shown last.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = this.val$item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.infoGenre = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.val$item.description;
		activity.prepareTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();

		activity.showDialog(2);
	}

}
