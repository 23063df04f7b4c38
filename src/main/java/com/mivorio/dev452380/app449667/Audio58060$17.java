package com.mivorio.dev452380.app449667;

final class Audio58060$17 implements TrackInfoCallback
{

    Audio58060$17(Audio58060 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	// Dialog 3 is removed before dialog 2 is shown.
    	outer.removeDialog(3);

		Audio58060.access$5300(outer);

        outer.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        }
        else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever the lookup returned.
        outer.trackInfoDescription = item.description;
        Audio58060.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio58060.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio58060 outer;

    final AudioItem item;
}
