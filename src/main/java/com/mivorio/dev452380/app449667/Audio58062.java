package com.mivorio.dev452380.app449667;

/**
 * Audio58062's playlist screen (a PlaylistScreen): its own playlist and tracks, and
 * the helpers Audio58062$16..$19.
 */
public class Audio58062 extends PlaylistScreen {

    public Audio58062() {
        super(R.string.Audio58062_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58062_track_files,
                R.array.Audio58062_track_titles, R.array.Audio58062_track_descriptions, R.array.Audio58062_track_types);
    }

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

    @Override
    RemoteInfoTask.LoadCallback statusCallback(AudioItem item) {
        return new Audio58062$16(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new Audio58062$17(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new Audio58062$18(this, item);
    }

    @Override
    Runnable errorToast() {
        return new Audio58062$19(this);
    }
}
