/*
 * Used for an Audio58060 item when no lookup applies. It resets the lookup state and refreshes the
 * view before filling the fields, then prepares the display and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev452380.app449667;

final class Audio58060OwnInfoRunnable implements Runnable
{

    Audio58060OwnInfoRunnable(Audio58060 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
    	// Shows the same track info dialog with only the item's title and description. Artist,
    	// album, year and shoutcast are all blank.
    	outer.removeDialog(Audio58060.DIALOG_PROGRESS_GET_TRACK_INFO);

		outer.resetTrackInfoState();
		outer.refreshTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The display is prepared only after all six fields are set, and before the flag and the
        // dialog.
        outer.prepareTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio58060.DIALOG_TRACK_INFO);
    }

    final Audio58060 outer;

    final AudioItem item;
}
