/*
 * Connects the shared PlaylistScreen to Audio58062_PlaylistManager and supplies its track-info
 * helpers. The overrides return the manager class, its playlist state and a new helper per call.
 * The asset callback and the own-info runnable both remove dialog 3, set the activity's info
 * fields and open dialog 2, differing only in where the tags come from and when the view is
 * refreshed. The error runnable shows a toast instead.
 */
package com.mivorio.dev452380.app449667;

import android.widget.Toast;

/**
 * Audio58062's playlist screen (a PlaylistScreen): its own playlist and tracks, and
 * the track-info helpers nested below.
 */
public class Audio58062 extends PlaylistScreen {

    /**
     * Passes this screen's title, its row layout and the four track arrays: files, titles,
     * descriptions and types.
     */
    public Audio58062() {
        super(R.string.Audio58062_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58062_track_files,
                R.array.Audio58062_track_titles, R.array.Audio58062_track_descriptions, R.array.Audio58062_track_types);
    }

    /**
     * The base receives the class itself; all other manager access below goes through its static
     * methods.
     */
    @Override
    Class<?> manager() {
        return Audio58062_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audio58062_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio58062_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio58062_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio58062_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Each factory builds a new helper per call, bound to this activity and the given item.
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

    /**
     * Callback tied to one activity and one audio item.
     */
    private static final class RemoteInfoCallback implements RemoteInfoTask.LoadCallback {
        /**
         * Both references are set once at construction, so a result always goes to the item the
         * callback was built for.
         */
        final AudioItem item;
        final Audio58062 activity;

        RemoteInfoCallback(Audio58062 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // lastFailedUrl is kept only for errors ERROR_FORMAT and ERROR_HTTP; other codes leave it unchanged.
            if ((code == RemoteInfoTask.ERROR_FORMAT) || (code == RemoteInfoTask.ERROR_HTTP)) {
                // A later matching error overwrites the URL stored earlier.
                this.activity.lastFailedUrl = url;
            }
        }
    }

    /**
     * Replaces dialog 3 with dialog 2, filling the track info fields from the result and the item.
     */
    private static final class AssetInfoCallback implements TrackInfoCallback {
        /**
         * Both references are fixed at construction, like those of the remote callback.
         */
        final AudioItem item;
        final Audio58062 activity;

        AssetInfoCallback(Audio58062 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            this.activity.removeDialog(3);
            // Clears the previous lookup's state before any field is written.
            this.activity.resetTrackInfoState();
            // Title and description always come from the item; only artist, album and year come
            // from the tags.
            this.activity.trackInfoTitle = this.item.title;
            if (result != null) {
                this.activity.trackInfoArtist = result.artist;
                this.activity.trackInfoAlbum = result.album;
                this.activity.trackInfoYear = result.year;
            } else {
                // A null result blanks artist, album and year, so values from an earlier item are
                // never shown.
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // The shoutcast field is blank on this path whether or not tags were found.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.prepareTrackInfoDisplay();
            // Set before showDialog so the flag is already true when dialog 2 is shown.
            this.activity.showingTrackInfo = true;
            // The view is refreshed after every field is set.
            this.activity.refreshTrackInfoView();
            this.activity.showDialog(2);
        }
    }

    /**
     * Like the track info callback but with no result: only title and description come from the item,
     * and every other field is blanked.
     */
    private static final class OwnInfoRunnable implements Runnable {
        final AudioItem item;
        final Audio58062 activity;

        OwnInfoRunnable(Audio58062 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfoState();
            // The view is refreshed before the fields are set, unlike in AssetInfoCallback.
            this.activity.refreshTrackInfoView();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.prepareTrackInfoDisplay();
            // The flag is set before dialog 2 opens.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
     */
    private static final class ErrorToastRunnable implements Runnable {
        /**
         * Only the activity is kept; the failure path needs no item.
         */
        final Audio58062 activity;

        ErrorToastRunnable(Audio58062 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
