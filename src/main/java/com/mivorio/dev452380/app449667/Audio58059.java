package com.mivorio.dev452380.app449667;

/**
 * The Audio58059 screen (a PlaylistScreen): its own playlist and tracks, and the
 * helpers Audio58059$16..$19. The playlist is saved when the screen stops.
 */
public class Audio58059 extends PlaylistScreen {

    public Audio58059() {
        super(R.string.Audio58059_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58059_track_files,
                R.array.Audio58059_track_titles, R.array.Audio58059_track_descriptions, R.array.Audio58059_track_types);
    }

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

    @Override
    RemoteInfoTask.LoadCallback statusCallback(AudioItem item) {
        return new Audio58059$16(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new Audio58059$17(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new Audio58059$18(this, item);
    }

    @Override
    Runnable errorToast() {
        return new Audio58059$19(this);
    }

    @Override
    public void onStop() {
        // Saved with the track the service is at, which the next screen, after a rotation too, loads.
        if (!Audio58059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        super.onStop();
    }
}
