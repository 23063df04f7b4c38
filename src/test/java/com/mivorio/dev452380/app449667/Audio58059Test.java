package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev452380.app449667.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class Audio58059Test {
    private static final List<String> TRACKS = Arrays.asList(
            "Loopback FM", "Reference tone", "Guest track", "Episode 1", "Episode 2");
    private ScreenHarness h;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        h.open(Audio58059.class);
    }

    @After
    public void close() {
        h.stop();
    }

    /** Picks Track info on the row and waits for the track-info dialog; a field it hides is null. */
    private String[] trackInfo(int position, int... fields) {
        h.contextItem(position, "Track info");
        h.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] shown = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            TextView view = (TextView) dialog.findViewById(fields[i]);
            shown[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        return shown;
    }

    @Test
    public void showsThePlaylistWithThePodcastsEpisodes() {
        assertEquals(TRACKS, h.rows());
        assertEquals(Arrays.asList("Track info"), h.contextMenu(3));
    }

    @Test
    public void tapPlaysTheTrackThroughTheService() {
        h.row(3).performClick();
        h.await(() -> h.player.get().getPlaybackState() == PlaybackState.Playing);
        assertEquals("Episode 1", h.player.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Checks");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        assertEquals(Arrays.asList("Reference tone", null, "Sound Checks", "2023", "A tone to set the volume by"),
                Arrays.asList(trackInfo(1, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                        R.id.description_text)));
    }

    @Test
    public void trackInfoShowsALiveStreamsFigures() {
        String[] shown = trackInfo(0, R.id.title_text, R.id.shoutcast_text);
        assertEquals("Loopback FM\n\nLoopback Tone", shown[0]);
        assertTrue(shown[1], shown[1].matches("Online\nListeners: \\d+ \\(\\d+ unique\\)\n(?s).*Bitrate: 32 kbps"));
    }

    @Test
    public void trackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        assertEquals(Arrays.asList("Guest track", null, "A track from a guest"),
                Arrays.asList(trackInfo(2, R.id.title_text, R.id.shoutcast_text, R.id.description_text)));
    }

    @Test
    public void lookupCutOffByARotationEndsInTheErrorToast() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        h.contextItem(0, "Track info");
        h.rotate();
        // Android shows dialog 3 again on the new screen, which Robolectric leaves to the test.
        h.activity().showDialog(3);
        h.step();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(h.activity()).getDialogById(3));
    }

    @Test
    public void theSavedPlaylistIsLoadedOnTheNextStartAtThePlayingTrack() {
        h.row(3).performClick();
        h.await(() -> h.player.get().getPlaybackState() == PlaybackState.Playing);
        AtomicBoolean saved = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(
                Audio58059_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.set(true);
            }
        }, filter);
        h.screen.pause().stop().destroy();
        h.await(saved::get);
        h.server.stop();
        h.open(Audio58059.class);
        assertEquals(TRACKS, h.rows());
        assertTrue(h.lastStarted(Audio58059_PlaylistManager.class).getAction().endsWith("action.LOAD"));
        assertEquals("Episode 1", h.player.get().getCurrentItem().title);
    }
}
