/*
 * Drives Audio58057 through a ScreenHarness the way a user would. Before each test the screen
 * opens fresh from the start action; the tests then tap rows, bar buttons, options items and row
 * context items, and read or wait on the bound player, the download cache, dialogs and view text.
 * Setup marks external storage as mounted before opening, so the download and alarm-sound paths
 * find storage available. Teardown stops the harness and resets DataSource, so metadata registered
 * by one test does not carry into the next.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio58057Test {
    /**
     * Expected rows in display order. The indices passed to play, contextItem and
     * playsTheDownloadFromItsRow point into this list, so reordering it breaks those tests.
     */
    private static final List<String> TRACKS = Arrays.asList("Check tone", "Second episode", "Station live", "Episode 1", "Episode 2");
    private ScreenHarness h;
    private Audio58057 screen;

    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        screen = h.open(Audio58057.class);
    }

    @After
    public void close() {
        h.stop();
        DataSource.reset();
    }

    @Test
    public void opensFromHomeAndShowsTheTracks() {
        assertEquals(TRACKS, h.rows());
        assertEquals("No track", h.text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        h.play(1, "Second episode");
        assertEquals(Arrays.asList(false, true), Arrays.asList(h.shown(R.id.play), h.shown(R.id.pause)));
        // The total time is ten seconds written as m:ss.
        assertEquals("0:10", h.text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        h.play(0, "Check tone");
        h.click(R.id.pause);
        // Each step waits rather than asserting, because both the player state and the swapped
        // button must hold before the next click. Either may lag behind the click.
        h.await(() -> h.player.get().isPaused() && h.shown(R.id.play));
        h.click(R.id.play);
        h.await(() -> h.player.get().isPlaying() && h.shown(R.id.pause));
        h.click(R.id.next);
        h.await(() -> "Second episode".equals(h.text(R.id.track_title)));
        h.click(R.id.prev);
        h.await(() -> "Check tone".equals(h.text(R.id.track_title)));
        h.menu(R.id.stop);
        h.await(() -> h.player.get().isStopped());
        // After stop the title is empty, which differs from the "No track" shown before anything
        // has played.
        assertEquals(Arrays.asList(true, false, "", "0:00"),
                Arrays.asList(h.shown(R.id.play), h.shown(R.id.pause), h.text(R.id.track_title), h.text(R.id.time_current)));
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreKept() {
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The bar has set shuffle on and repeat to one track; the menu now moves repeat to all.
        // Reopening then checks that both settings survived the restart.
        h.menu(R.id.repeat_mode_all);
        screen = h.reopen(Audio58057.class);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the check marks are set from the restored modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        h.menu(R.id.shuffle_mode_off);
        // With repeat at all, one more tap on the repeat indicator turns it off, as the toast
        // confirms.
        h.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        h.play(1, "Second episode");
        // Checked on the service after playing a track, which shows that the modes chosen on the
        // screen reach the player and not only the menu.
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, h.player.get().getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.OFF, h.player.get().getRepeatMode());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        h.play(1, "Second episode");
        h.seek(7000);
        // A seek to 7000 ms lands exactly there and reads 0:07 on the current-time label.
        assertEquals(7000, h.player.get().getPosition());
        assertEquals("0:07", h.text(R.id.time_current));
    }

    @Test
    public void sharesWhatIsPlayingOrARow() {
        h.play(2, "Station live");
        h.menu(R.id.share);
        // Sharing what is playing appends the stream's URL after the title. Sharing row 0 from its
        // context menu carries the title alone.
        assertEquals("Listening to Station live " + h.base + "/stream",
                shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        h.contextItem(0, "Share");
        assertEquals("Listening to Check tone", shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsThenShowsTheExpandedList() {
        assertTrue(h.refreshSpins());
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusOrTheTags() {
        h.contextItem(2, "Track info");
        assertTrue(h.info(R.id.title_text).startsWith("Station live\n\n"));
        assertTrue(h.info(R.id.shoutcast_text).startsWith("Online\nListeners: "));
        ShadowDialog.getLatestDialog().dismiss();
        // Every asset file descriptor maps to the one "asset" key, so the artist and year
        // registered next are what the lookup for row 0 finds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        h.contextItem(0, "Track info");
        // Album is null because only artist and year were registered. Stream status is null
        // because row 0 shows none; the description comes from the track itself.
        assertEquals(Arrays.asList("Check tone", "Mivorio", null, "2024", null, "A short tone to check the speakers"),
                Arrays.asList(h.info(R.id.title_text), h.info(R.id.artist_text), h.info(R.id.album_text), h.info(R.id.year_text),
                        h.info(R.id.shoutcast_text), h.info(R.id.description_text)));
    }

    @Test
    public void setsATrackAsAlarmSoundOnceStorageIsAllowed() {
        SetRingtoneServiceTest.MediaStoreProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        h.contextItem(0, "Set as alarm sound");
        // The screen asks for storage with request code 3. The same code must come back in
        // onRequestPermissionsResult, with 0 meaning granted, for the alarm path to go on.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // Waits until the default alarm sound is set, because setting it finishes after the
        // permission result has returned.
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM) != null);
        // The inserted media row names its file from the title, lowercased with underscores for
        // spaces: "Check tone" becomes check_tone.mp3.
        assertEquals("check_tone.mp3", new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA)).getName());
    }

    @Test
    public void cacheItemsDownloadPlayPauseAndDelete() {
        h.contextItem(3, "Download and play");
        h.await(() -> "Episode 1".equals(h.text(R.id.track_title)) && h.player.get().isPlaying());
        // The path is what the cache reports for the episode's URL. The file must exist after the
        // download and be gone after the delete.
        File file = new File(h.cache.get().getFilePath(h.base + "/files/Episode_1.mp3"));
        assertTrue(file.exists());
        h.playsTheDownloadFromItsRow(3, 0, h.base + "/files/Episode_1.mp3");
        h.contextItem(3, "Delete download");
        // Waiting until the row's menu offers "Download" again makes sure the delete has finished
        // before the file is checked.
        h.await(() -> h.contextMenu(3).contains("Download"));
        assertFalse(file.exists());
    }

    @Test
    public void rotationKeepsTheTrackAndTheTrackInfo() {
        h.play(1, "Second episode");
        h.contextItem(2, "Track info");
        // The info is read before rotating, so the dialog has its content when the screen is
        // recreated.
        h.info(R.id.shoutcast_text);
        h.rotate();
        screen = (Audio58057) h.activity();
        h.await(() -> "Second episode".equals(h.text(R.id.track_title)) && h.shown(R.id.pause));
        assertEquals(TRACKS, h.rows());
        // Robolectric keeps no managed dialog across recreation: show it as the system restores it.
        screen.showDialog(2);
        assertTrue(h.info(R.id.title_text).startsWith("Station live\n\n"));
    }
}
