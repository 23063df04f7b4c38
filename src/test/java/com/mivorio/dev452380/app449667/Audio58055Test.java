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
public class Audio58055Test {
    private static final List<String> TRACKS = Arrays.asList(
            "Check tone", "Bonus track", "Night radio", "Episode 1", "Episode 2");
    private ScreenHarness h;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        h.open(Audio58055.class);
    }

    @After
    public void close() {
        h.stop();
    }

    /** Picks Track info on the row and waits for the track-info dialog. */
    private Dialog trackInfo(int position) {
        h.contextItem(position, "Track info");
        h.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsThePlaylistWithThePodcastsEpisodes() {
        assertEquals(TRACKS, h.rows());
        assertEquals(Arrays.asList("Track info"), h.contextMenu(1));
    }

    @Test
    public void tapPlaysTheTrackThroughTheService() {
        h.row(1).performClick();
        h.await(() -> h.player.get().getPlaybackState() == PlaybackState.Playing);
        assertEquals("Bonus track", h.player.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");
        Dialog info = trackInfo(0);
        assertEquals("Check tone", shown(info, R.id.title_text));
        assertEquals("Mivorio", shown(info, R.id.artist_text));
        assertEquals("Test tones", shown(info, R.id.genre_text));
        assertEquals(null, shown(info, R.id.album_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsFigures() {
        Dialog info = trackInfo(2);
        assertEquals("Night radio\n\nLoopback Tone", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Online\nListeners: "));
    }

    @Test
    public void trackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        Dialog info = trackInfo(1);
        assertEquals("Bonus track", shown(info, R.id.title_text));
        assertEquals("An extra track from the web", shown(info, R.id.description_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void lookupCutOffByARotationEndsInTheErrorToast() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        h.contextItem(2, "Track info");
        h.rotate();
        // Android shows dialog 3 again on the new screen, which Robolectric leaves to the test.
        h.activity().showDialog(3);
        h.step();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(h.activity()).getDialogById(3));
    }

    @Test
    public void theSavedPlaylistIsLoadedOnTheNextStartAtThePlayingTrack() {
        h.row(1).performClick();
        h.await(() -> h.player.get().getPlaybackState() == PlaybackState.Playing);
        AtomicBoolean saved = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(
                Audio58055_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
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
        h.open(Audio58055.class);
        assertEquals(TRACKS, h.rows());
        assertTrue(h.lastStarted(Audio58055_PlaylistManager.class).getAction().endsWith("action.LOAD"));
        assertEquals("Bonus track", h.player.get().getCurrentItem().title);
    }
}
