/*
 * Completes Audio58060's asset tag lookup. It closes the progress dialog, resets the lookup state
 * and fills the info fields from the TrackInfo, or with blanks. It then opens the track info
 * dialog on those values.
 */
package com.mivorio.dev452380.app449667;

final class Audio58060AssetInfoCallback implements TrackInfoCallback
{

    Audio58060AssetInfoCallback(Audio58060 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	// The progress dialog is removed before the track info dialog is shown.
    	outer.removeDialog(Audio58060.DIALOG_PROGRESS_GET_TRACK_INFO);

		outer.resetTrackInfoState();

        outer.trackInfoTitle = item.title;

        // A null TrackInfo, which AssetInfoTask yields for an unreadable asset, blanks the three
        // tag fields so an earlier track's values are not shown.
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
        outer.prepareTrackInfoDisplay();
        // The flag is set and the view refreshed before the dialog opens, so the dialog shows this
        // item's values.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(Audio58060.DIALOG_TRACK_INFO);
    }

    final Audio58060 outer;

    final AudioItem item;
}
