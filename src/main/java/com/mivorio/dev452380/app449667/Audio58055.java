/*
 * Connects the shared PlaylistScreen to Audio58055_PlaylistManager and adds a genre field to the
 * track-info dialog. The overrides give the base class its manager class, its playlist state and
 * four track-info helpers. Each nested helper holds the activity and, where needed, the item. The
 * helpers end a lookup by removing dialog 3, then either fill the activity's info fields and show
 * dialog 2 or show a toast. The genre is held in infoGenre, cleared by resetTrackInfoState, and
 * drawn by showField when the base asks for the year.
 */
package com.mivorio.dev452380.app449667;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * The Audio58055 screen (a PlaylistScreen): its own playlist and tracks, the track-info helpers
 * nested below, and dialog 2's genre section in place of the year's. The playlist is saved when
 * the screen stops.
 */
public class Audio58055 extends PlaylistScreen {
    // Dialog 2's genre, which AssetInfoCallback and OwnInfoRunnable write; their other fields are PlaylistScreen's.
    String infoGenre;

    /**
     * Passes this screen's title, its row layout and the four track arrays: files, titles,
     * descriptions and types.
     */
    public Audio58055() {
        super(R.string.Audio58055_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58055_track_files,
                R.array.Audio58055_track_titles, R.array.Audio58055_track_descriptions, R.array.Audio58055_track_types);
    }

    /**
     * The base receives the class itself; every other manager access below goes through static
     * methods.
     */
    @Override
    Class<?> manager() {
        return Audio58055_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audio58055_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio58055_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio58055_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio58055_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Each factory makes a new helper per call, bound to this activity and to the item the lookup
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
        if (!Audio58055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        super.onStop();
    }

    /** A new lookup starts without a genre: a live stream's or a page's info has none. */
    @Override
    void resetTrackInfoState() {
        super.resetTrackInfoState();
        infoGenre = "";
    }

    /** The genre's views, which the shared dialog lacks, follow the album's. */
    @Override
    View createTrackInfoView() {
        // The genre layout is inflated with fields as its parent but not attached, then inserted
        // right after the album view. For example, an album at index 4 puts the genre section at
        // index 5.
        View view = super.createTrackInfoView();
        View album = view.findViewById(R.id.album_text);
        ViewGroup fields = (ViewGroup) album.getParent();
        fields.addView(LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio58055, fields, false),
                fields.indexOfChild(album) + 1);
        return view;
    }

    /** In place of the year, the genre goes into the genre's section, and the year's stays hidden. */
    @Override
    void showField(int headingId, int lineId, int textId, String value) {
        // Only the year request is redirected; every other field goes to the base unchanged.
        if (headingId == R.id.year_heading) {
            super.showField(headingId, lineId, textId, null);
            super.showField(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        } else {
            super.showField(headingId, lineId, textId, value);
        }
    }

    /**
     * Receives a remote status lookup for one item; a loaded result goes straight to the base's
     * showTrackInfo with the captured item.
     */
    private static final class RemoteInfoCallback implements RemoteInfoTask.LoadCallback {
        final Audio58055 activity;
        final AudioItem item;

        RemoteInfoCallback(Audio58055 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes ERROR_FORMAT and ERROR_HTTP keep their URL on the activity; any other code is ignored.
            if (code == RemoteInfoTask.ERROR_FORMAT || code == RemoteInfoTask.ERROR_HTTP) {
                activity.lastFailedUrl = url;
            }
        }

    }

    /**
     * Finishes an asset tag lookup by filling the activity's info fields from the TrackInfo and
     * opening dialog 2.
     */
    private static final class AssetInfoCallback implements TrackInfoCallback {
        final Audio58055 activity;
        final AudioItem item;

        AssetInfoCallback(Audio58055 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed and the lookup stopped before the fields are filled. A null info
            // leaves artist, album and genre empty. Dialog 2 is shown last.
            activity.removeDialog(3);
            activity.resetTrackInfoState();
            // Title and description always come from the item; only artist, album and genre come
            // from the tags.
            activity.trackInfoTitle = this.item.title;
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.infoGenre = "";
            }

            // The shoutcast field is blank on this path whether or not tags were found.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            // The display is prepared from the filled fields, and the view is refreshed after
            // showingTrackInfo is set, so dialog 2 opens on this item's values.
            activity.prepareTrackInfoDisplay();
            activity.showingTrackInfo = true;
            activity.refreshTrackInfoView();

            activity.showDialog(2);
        }

    }

    /**
     * Used when no lookup applies: it opens dialog 2 with only the item's own title and
     * description.
     */
    private static final class OwnInfoRunnable implements Runnable {
        final Audio58055 activity;
        final AudioItem item;

        OwnInfoRunnable(Audio58055 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows dialog 2 without any looked-up info. Unlike the callback, this resets the lookup
            // state before the fields are filled.
            activity.removeDialog(3);
            activity.resetTrackInfoState();
            activity.refreshTrackInfoView();
            activity.trackInfoTitle = this.item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.infoGenre = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.prepareTrackInfoDisplay();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

    }

    /**
     * Failure path: it keeps only the activity, because no item is shown.
     */
    private static final class ErrorToastRunnable implements Runnable {
        final Audio58055 activity;

        ErrorToastRunnable(Audio58055 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Leaves the info fields and showingTrackInfo untouched, and dialog 2 is not shown.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
