package com.mivorio.dev452380.app449667;

final class TrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio58061 outer;

    TrackInfoRunnable(Audio58061 audio, AudioItem item)
    {
        super();
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with blank remote fields. Unlike
        // TrackInfoLoadedCallback, the view is refreshed before the fields are filled.
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
