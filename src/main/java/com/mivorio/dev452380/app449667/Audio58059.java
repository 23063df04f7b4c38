/*
 * Connects the shared PlaylistScreen to Audio58059_PlaylistManager and supplies its track-info
 * helpers. The overrides return the manager class, its playlist state and a new helper per call.
 * Each nested helper holds the activity and, except for the error toast, the item it was made for.
 * The asset callback and the own-info runnable both end a lookup by removing dialog 3, setting the
 * activity's info fields and opening dialog 2; the error runnable shows a toast instead.
 */
package com.mivorio.dev452380.app449667;

import android.widget.Toast;

/**
 * The Audio58059 screen (a PlaylistScreen): its own playlist and tracks, and the
 * track-info helpers nested below. The playlist is saved when the screen stops.
 */
public class Audio58059 extends PlaylistScreen {

    /**
     * Passes this screen's title, its row layout and the four track arrays: files, titles,
     * descriptions and types.
     */
    public Audio58059() {
        super(R.string.Audio58059_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58059_track_files,
                R.array.Audio58059_track_titles, R.array.Audio58059_track_descriptions, R.array.Audio58059_track_types);
    }

    /**
     * The base receives the class itself; all other manager access below goes through its static
     * methods.
     */
    @Override
    Class<?> manager() {
        return Audio58059_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audio58059_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio58059_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio58059_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio58059_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Each factory builds a new helper per call, so a helper always refers to the item its lookup
     * was started for.
     */
    @Override
    RemoteInfoTask.LoadCallback statusCallback(AudioItem item) {
        return new RemoteInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new AssetInfoCallback(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new OwnInfoRunnable(this, item);
    }

    @Override
    Runnable errorToast() {
        return new ErrorToastRunnable(this);
    }

    @Override
    public void onStop() {
        // Saved with the track the service is at, which the next screen, after a rotation too, loads.
        if (!Audio58059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        super.onStop();
    }

    /**
     * Receives a remote status lookup for one item; its two fields are declared at the end of the
     * class.
     */
    private static final class RemoteInfoCallback
        implements RemoteInfoTask.LoadCallback
    {

        RemoteInfoCallback(Audio58059 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            // Passes the captured item along with the result.
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only error codes ERROR_FORMAT and ERROR_HTTP keep their URL; other codes are dropped.
            if (code == RemoteInfoTask.ERROR_FORMAT || code == RemoteInfoTask.ERROR_HTTP)
                activity.lastFailedUrl = url;
        }

        final Audio58059 activity;
        final AudioItem item;
    }

    /**
     * Finishes an asset tag lookup by filling the activity's info fields from the TrackInfo and
     * opening dialog 2.
     */
    private static final class AssetInfoCallback
        implements TrackInfoCallback
    {

        AssetInfoCallback(Audio58059 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // Clears the previous lookup's state before any field is written.
            activity.resetTrackInfoState();
            // Title and description come from the item whatever the tags contain.
            activity.trackInfoTitle = item.title;
            // Without track info the fields are cleared so no values from a previous track remain.
            if (info != null)
            {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The comment is always cleared, even when track info is present.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.prepareTrackInfoDisplay();
            // Set before showDialog so the dialog sees that track info is showing.
            activity.showingTrackInfo = true;
            // The view is refreshed after the fields and the flag are set, so dialog 2 shows this
            // item.
            activity.refreshTrackInfoView();
            activity.showDialog(2);
        }

        final Audio58059 activity;
        final AudioItem item;
    }

    /**
     * Used when no lookup applies: it opens dialog 2 with only the item's own title and
     * description.
     */
    private static final class OwnInfoRunnable
        implements Runnable
    {

        OwnInfoRunnable(Audio58059 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows title and description only, clearing every track info field.
            activity.removeDialog(3);
            activity.resetTrackInfoState();
            // Here the view is refreshed before the fields are set, the reverse of the asset
            // callback's order.
            activity.refreshTrackInfoView();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.prepareTrackInfoDisplay();
            // Set before showDialog so the dialog sees that track info is showing.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio58059 activity;
        final AudioItem item;
    }

    /**
     * Failure path: it is built with only the activity, because no item is shown.
     */
    private static final class ErrorToastRunnable
        implements Runnable
    {

        ErrorToastRunnable(Audio58059 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio58059 activity;
    }
}
