package com.mivorio.dev452380.app449667;

/**
 * Like the track info callback but with no result: only title and description come from the item,
 * and every other field is blanked.
 */
final class Audio58062$18 implements Runnable {
	final AudioItem item;
	final Audio58062 this$0;

	Audio58062$18(Audio58062 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.item = audioItem;
	}
	
	@Override
    public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.refreshTrackInfoView();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.prepareTrackInfoDisplay();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
    }
}
