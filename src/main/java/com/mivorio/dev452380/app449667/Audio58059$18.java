package com.mivorio.dev452380.app449667;

final class Audio58059$18
    implements Runnable
{

    Audio58059$18(Audio58059 audio58059, AudioItem audioitem)
    {
        this$0 = audio58059;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows title and description only, clearing every track info field.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.refreshTrackInfoView();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfoDisplay();
        // Set before showDialog so the dialog sees that track info is showing.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio58059 this$0;
    final AudioItem val$item;
}
