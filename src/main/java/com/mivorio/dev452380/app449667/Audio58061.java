/*
 * Connects the shared PlaylistScreen to Audio58061_PlaylistManager and supplies four track-info
 * helpers. Each factory returns a new helper per call, bound to this activity and, except for the
 * error helper, to the item being looked up.
 */
package com.mivorio.dev452380.app449667;

/**
 * Audio58061's playlist screen (a PlaylistScreen): its own playlist and tracks, and
 * the helpers TrackDataCallback, TrackInfoLoadedCallback, TrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audio58061 extends PlaylistScreen {

    /**
     * Passes this screen's title, its row layout and the four track arrays: files, titles,
     * descriptions and types.
     */
    public Audio58061() {
        super(R.string.Audio58061_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58061_track_files,
                R.array.Audio58061_track_titles, R.array.Audio58061_track_descriptions, R.array.Audio58061_track_types);
    }

    /**
     * The base receives the class itself; the other manager calls below are static.
     */
    @Override
    Class<?> manager() {
        return Audio58061_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audio58061_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio58061_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio58061_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio58061_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * A new helper per call keeps each lookup tied to its own item.
     */
    @Override
    RemoteInfoTask.LoadCallback statusCallback(AudioItem item) {
        return new TrackDataCallback(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorToast() {
        return new TrackInfoErrorRunnable(this);
    }
}
