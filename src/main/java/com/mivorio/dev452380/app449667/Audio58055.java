package com.mivorio.dev452380.app449667;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Audio58055 screen (a PlaylistScreen): its own playlist and tracks, the
 * helpers Audio58055$16..$19, and dialog 2's genre section in place of the year's. The playlist is
 * saved when the screen stops.
 */
public class Audio58055 extends PlaylistScreen {
    // Dialog 2's genre, which Audio58055$17 and $18 write; their other fields are PlaylistScreen's.
    String infoGenre;

    public Audio58055() {
        super(R.string.Audio58055_activity_title, R.layout.audio_list_row_playlist_screen, R.array.Audio58055_track_files,
                R.array.Audio58055_track_titles, R.array.Audio58055_track_descriptions, R.array.Audio58055_track_types);
    }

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

    @Override
    RemoteInfoTask.LoadCallback statusCallback(AudioItem item) {
        return new Audio58055$16(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new Audio58055$17(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new Audio58055$18(this, item);
    }

    @Override
    Runnable errorToast() {
        return new Audio58055$19(this);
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
        if (headingId == R.id.year_heading) {
            super.showField(headingId, lineId, textId, null);
            super.showField(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        } else {
            super.showField(headingId, lineId, textId, value);
        }
    }
}
