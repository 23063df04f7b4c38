package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivorio.dev452380.app449667.Playlist.AdvanceReason;
import com.mivorio.dev452380.app449667.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size, RepeatMode repeatMode, int current) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
        }
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", null).expand(files, files, files, new String[0]).build();
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    /** The indexes the playlist moves to, -1 where the move is refused. */
    private static List<Integer> moves(Playlist playlist, Boolean... forward) {
        List<Integer> indexes = new ArrayList<>();
        for (Boolean next : forward) {
            boolean moved = next == null ? playlist.advance(AdvanceReason.TRACK_ENDED)
                    : next ? playlist.advance(AdvanceReason.MANUAL) : playlist.previous();
            indexes.add(moved ? playlist.getCurrentIndex() : -1);
        }
        return indexes;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // null: the track ended; true: next; false: previous.
        assertEquals(Arrays.asList(0, 1, 2, -1, 1, 0, -1),
                moves(playlist(3, RepeatMode.OFF, -1), null, true, null, null, false, false, false));
        assertEquals(Arrays.asList(1, 2, -1, 2), moves(playlist(3, RepeatMode.ONE_TRACK, 1), null, true, true, null));
        assertEquals(Arrays.asList(0, 2, 0, 1), moves(playlist(3, RepeatMode.ALL_TRACKS, 2), null, false, true, true));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(6, RepeatMode.OFF, 4);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(Arrays.asList(4));
        while (playlist.advance(AdvanceReason.TRACK_ENDED)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        assertEquals(6, order.size());
        assertTrue(playlist.previous());
        assertEquals(order.get(4).intValue(), playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(order.get(5));
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void audio58054ArraysHoldAFeedAndAnAssetInThePlaylistFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Audio58054_track_types, R.array.Audio58054_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio58054_track_titles, R.array.Audio58054_track_files));
        Playlist playlist = new Playlist.PlaylistExpander("Audio58054/playlist_0", null).build();
        String asset = app.getResources().getStringArray(R.array.Audio58054_track_files)[0];
        app.getAssets().open(playlist.folder + "/" + asset).close();
    }
}
