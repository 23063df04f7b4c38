package com.mivorio.dev452380.app449667;

final class Audio58059$17
    implements TrackInfoCallback
{

    Audio58059$17(Audio58059 audio58059, AudioItem audioitem)
    {
        this$0 = audio58059;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // Without track info the fields are cleared so no values from a previous track remain.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The comment is always cleared, even when track info is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDisplay();
        // Set before showDialog so the dialog sees that track info is showing.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoView();
        this$0.showDialog(2);
    }

    final Audio58059 this$0;
    final AudioItem val$item;
}
