package com.mivorio.dev452380.app449667;

final class Audio58055$18 implements Runnable {
	final Audio58055 activity;
	final AudioItem val$item;

	Audio58055$18(Audio58055 audio, AudioItem item) {
		activity = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 without any looked-up info. Unlike the callback, this resets the lookup
		// state before the fields are filled.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
        activity.refreshTrackInfoView();
		activity.trackInfoTitle = this.val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.infoGenre = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.val$item.description;
        activity.prepareTrackInfoDisplay();
        activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
