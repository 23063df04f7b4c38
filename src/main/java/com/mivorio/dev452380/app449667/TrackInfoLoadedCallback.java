/*
 * Fills Audio58061's track-info fields from a file's tags and the item, then shows dialog 2. A
 * null info clears the tag fields rather than keep values from an earlier track.
 */
package com.mivorio.dev452380.app449667;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio58061 outer;

    TrackInfoLoadedCallback(Audio58061 audio, AudioItem item)
    {
        super();
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Called before the fields are filled, so every field written below holds this track's
        // value when prepareTrackInfoDisplay and refreshTrackInfoView run.
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank. The title and description always
        // come from the item.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Blank because this path serves file tags, not a live stream's status.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The display is prepared and the flag set only after all the fields are written, and the
        // dialog is shown last.
        outer.prepareTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
