/*
 * Exercises Audio58058 end to end through a ScreenHarness. Each test opens the screen from the
 * start action, acts on rows, bar buttons, the options menu or row context menus, and checks the
 * AudioService, the download cache, dialogs and view text. Tests that need storage mark it mounted
 * or grant it themselves. Asset tags are faked by mapping file descriptors to one DataSource key
 * and registering metadata for it. The last test queues lookups by overriding the AsyncTask
 * executor, so the test chooses when a lookup runs.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.mivorio.dev452380.app449667.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio58058 opened from the home screen, each job as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class Audio58058Test {
    /**
     * Rows in display order. The indices given to row, contextItem and playsTheDownloadFromItsRow
     * point into this list.
     */
    private static final List<String> TRACKS = Arrays.asList("Reference tone", "Second episode", "Station live",
            "Episode 1", "Episode 2");
    private ScreenHarness h;
    private Audio58058 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        screen = h.open(Audio58058.class);
    }

    @After
    public void close() {
        h.stop();
    }

    /**
     * Read from the harness on every call, so the test sees the service the harness holds at that
     * moment, including after the screen is reopened.
     */
    private AudioService player() {
        return h.player.get();
    }

    @Test
    public void opensFromHomeAndListsTheTracks() {
        assertEquals(TRACKS, h.rows());
        assertEquals("Audio 58058", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tapOnARowPlaysIt() {
        h.row(1).performClick();
        h.await(() -> player().isPlaying());
        // The tapped row's position becomes the playlist's current index.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Second episode", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void barPlaysPausesStepsAndStops() {
        h.row(1).performClick();
        h.await(() -> player().isPlaying());
        h.click(R.id.next);
        // Next moves from row 1 to row 2, "Station live", and prev returns to row 1. Each step
        // waits for playback to resume.
        h.await(() -> player().isPlaying() && "Station live".equals(h.text(R.id.track_title)));
        h.click(R.id.prev);
        h.await(() -> player().isPlaying() && "Second episode".equals(h.text(R.id.track_title)));
        h.click(R.id.pause);
        // Checked straight after the click without waiting, so the service must already be Paused.
        // Play then resumes the same track, index 1.
        assertEquals(PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        h.click(R.id.play);
        h.await(() -> player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        h.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        // Stopping clears the title to an empty string.
        assertEquals("", h.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromBarAndMenuAreKeptAcrossRestarts() {
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        // Two taps from off step repeat through one track to all tracks, which the service reports
        // as ALL_TRACKS.
        h.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        h.menu(R.id.repeat_mode_single);
        // The screen is fully paused, stopped and destroyed before a fresh open. The modes read
        // afterwards must therefore have survived a complete teardown.
        h.screen.pause().stop().destroy();
        screen = h.open(Audio58058.class);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, player().getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        h.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player().getPlaybackOrder());
    }

    @Test
    public void seekBarMovesThePlayback() {
        h.row(3).performClick();
        h.await(() -> player().isPlaying());
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds, so a seek position maps
        // straight to a playback position.
        assertEquals(ScreenHarness.TRACK_MILLIS, seek.getMax());
        h.seek(6000);
        // Asserted as at least 6000 rather than equal, because playback continues between the seek
        // and the read. 6000 ms still shows as 0:06.
        assertTrue(player().getPosition() >= 6000);
        assertEquals("0:06", h.text(R.id.time_current));
    }

    @Test
    public void sharesWhatPlays() {
        h.row(1).performClick();
        h.await(() -> player().isPlaying());
        h.menu(R.id.share);
        Intent send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text joins "Listening to", the title and the track's URL with spaces.
        assertEquals("Listening to Second episode " + h.base + "/files/Episode_2.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsThenShowsTheExpandedList() {
        assertTrue(h.refreshSpins());
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void trackInfoShowsTheLiveStatusAndTheAssetsDetails() {
        h.contextItem(2, "Track info");
        assertTrue(h.info(R.id.shoutcast_text).contains("Online"));
        // The stream dialog is dismissed first, so the next info read comes from the dialog opened
        // for row 0.
        ShadowAlertDialog.getLatestDialog().dismiss();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        h.contextItem(0, "Track info");
        assertEquals("Tone Maker", h.info(R.id.artist_text));
        // The description comes from the track itself, next to the artist looked up from the
        // asset.
        assertEquals("A short tone shipped with the app", h.info(R.id.description_text));
    }

    @Test
    public void setsATrackAsRingtoneOnceStorageIsAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted up front, so no permission request comes between the context item and
        // the start of SetRingtoneService.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.contextItem(1, "Set as ringtone");
        Intent set = h.lastStarted(SetRingtoneService.class);
        // Type 1 is RingtoneManager.TYPE_RINGTONE. It and the chosen AudioItem reach the service
        // as extras keyed under the app prefix.
        assertEquals(1, set.getIntExtra(ScreenHarness.APP + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Second episode", ((AudioItem) set.getParcelableExtra(ScreenHarness.APP + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void sharesATrackFromItsMenu() {
        h.contextItem(3, "Share");
        // For a podcast episode the share text puts the podcast's name in brackets after the
        // title, then the URL.
        assertEquals("Listening to Episode 1 (Loopback Podcast) " + h.base + "/files/Episode_1.mp3",
                shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysAndDeletesATrackFromItsMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = h.base + "/files/Episode_1.mp3";
        h.contextItem(3, "Download and play");
        h.await(() -> player().isPlaying() && "Episode 1".equals(h.text(R.id.track_title)));
        assertTrue(h.cache.get().isCached(url));
        h.playsTheDownloadFromItsRow(3, 0, url);
        h.contextItem(3, "Delete download");
        // Waits until the cache no longer holds the URL; only then does the row's menu offer
        // "Download" again.
        h.await(() -> !h.cache.get().isCached(url));
        assertTrue(h.contextMenu(3).contains("Download"));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheOpenTrackInfo() {
        h.row(1).performClick();
        h.await(() -> player().isPlaying());
        h.contextItem(0, "Track info");
        // Reading the title waits for the dialog to be filled, so the rotation recreates a dialog
        // that already has its content.
        h.info(R.id.title_text);
        h.rotate();
        screen = (Audio58058) h.activity();
        h.await(() -> "Second episode".equals(h.text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After rotation the dialog still shows row 0's title, not that of the playing track.
        assertEquals("Reference tone", h.info(R.id.title_text));
    }

    @Test
    public void rotationDuringAnAssetLookupLooksItUpAgainBeforeTheListLoads() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected in the list instead of running, so the recreation happens while
        // the first lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        h.contextItem(0, "Track info");
        h.screen.recreate();
        // Android prepares dialog 3 again as it restores the screen, before the list has loaded.
        h.activity().showDialog(3);
        // Only the newest queued lookup is run: the one started when the dialog was prepared
        // again. Its result must still fill the restored dialog.
        lookups.get(lookups.size() - 1).run();
        assertEquals("Tone Maker", h.info(R.id.artist_text));
    }
}
