package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio58061Test {
    private static final List<String> TRACKS = Arrays.asList("Test tone", "Second episode", "Loopback radio", "Episode 1", "Episode 2");
    private ScreenHarness h;
    private Audio58061 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        screen = h.open(Audio58061.class);
    }

    @After
    public void close() {
        h.stop();
        DataSource.reset();
    }

    /** Picks Track info on the row; the last dialog once dialog 2 or a toast shows. */
    private Dialog trackInfo(int position) {
        h.contextItem(position, "Track info");
        h.await(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's text in the view, null while the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromHomeAndShowsTheTracksWithThePodcastsEpisodes() {
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void theExpandedPlaylistIsSavedAndTheNextStartLoadsItFromItsFile() {
        h.await(() -> Audio58061_PlaylistManager.readStatus(h.app) == PlaylistStatus.SAVED);
        h.reopen(Audio58061.class);
        assertEquals(PlaylistStatus.FRESH, Audio58061_PlaylistManager.readStatus(h.app));
        assertTrue(h.lastStarted(Audio58061_PlaylistManager.class).getAction().endsWith("action.LOAD"));
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void aTapPlaysTheTrack() {
        h.row(1).performClick();
        h.await(() -> h.player.get().isPlaying());
        assertEquals(h.base + "/files/Episode_2.mp3", h.player.get().getCurrentItem().uri);
    }

    @Test
    public void anAssetsTrackInfoShowsItsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Checks");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(0);
        assertEquals(Arrays.asList("Test tone", "Mivorio", "Sound Checks", "2024", null, "A short tone shipped with the app"),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    @Test
    public void aLiveStreamsTrackInfoShowsTheStreamsFigures() {
        Dialog info = trackInfo(2);
        String n = System.getProperty("line.separator");
        assertEquals("Loopback radio" + n + n + "Loopback Tone", text(info, R.id.title_text));
        assertEquals("Online" + n + "Listeners: 0 (0 unique)" + n + "Peak listeners: 0" + n + "Maximum listeners: 32" + n
                + "Bitrate: 32 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void aTrackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        Dialog info = trackInfo(1);
        assertEquals(Arrays.asList("Second episode", null, null, "An episode to stream"), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    @Test
    public void aFailedLookupShowsTheErrorToast() {
        h.server.stop();
        Dialog last = trackInfo(2);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertFalse(last instanceof AlertDialog);
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
