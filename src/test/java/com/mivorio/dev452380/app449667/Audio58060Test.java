/*
 * Covers Audio58060 through a ScreenHarness, which opens the screen fresh from the start action
 * before each test and is stopped after it. Tests click bar views directly through findViewById or
 * through the harness, pick options and context items, and then check the service, toasts, the
 * cache, dialog views and media store rows. Storage is marked mounted only in the tests that need
 * it. Asset tags are faked by mapping every file descriptor to one DataSource key.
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
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio58060Test {
    /**
     * Rows in display order. The indices given to play, contextItem and playsTheDownloadFromItsRow
     * point into this list.
     */
    private static final List<String> TRACKS =
            Arrays.asList("Sound check", "Second sample", "Loopback radio", "Episode 1", "Episode 2");
    private ScreenHarness h;
    private Audio58060 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        screen = h.open(Audio58060.class);
    }

    @After
    public void close() {
        h.stop();
    }

    @Test
    public void opensFromHomeAndShowsTheExpandedList() {
        assertEquals(TRACKS, h.rows());
        assertEquals("No track", h.text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysIt() {
        h.play(1, "Second sample");
        assertEquals(Arrays.asList(false, true), Arrays.asList(h.shown(R.id.play), h.shown(R.id.pause)));
        assertEquals("0:10", h.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousNextAndStopFromTheBar() {
        // Play with nothing chosen starts the first row, "Sound check". Next then goes to row 1
        // and prev back to row 0, each waiting for playback of the named track.
        screen.findViewById(R.id.play).performClick();
        h.awaitPlaying("Sound check");
        screen.findViewById(R.id.pause).performClick();
        h.await(() -> h.shown(R.id.play) && h.player.get().isPaused());
        screen.findViewById(R.id.next).performClick();
        h.awaitPlaying("Second sample");
        screen.findViewById(R.id.prev).performClick();
        h.awaitPlaying("Sound check");
        h.menu(R.id.stop);
        h.await(() -> h.player.get().isStopped());
        // Stop swaps back to the play button and resets the current time to 0:00.
        assertEquals(Arrays.asList(true, false, "0:00"),
                Arrays.asList(h.shown(R.id.play), h.shown(R.id.pause), h.text(R.id.time_current)));
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreKept() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        h.menu(R.id.repeat_mode_all);
        // Reopening checks that the shuffle set from the bar and the repeat mode set from the menu
        // were kept. onPrepareOptionsMenu sets the check marks before they are read.
        screen = h.reopen(Audio58060.class);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        h.menu(R.id.shuffle_mode_off);
        // Prepared again after shuffle is switched off, so the same Menu object shows the new
        // checked item.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        h.play(0, "Sound check");
        h.seek(6000);
        // A seek to 6000 ms lands exactly there and reads 0:06.
        assertEquals(6000, h.player.get().getPosition());
        assertEquals("0:06", h.text(R.id.time_current));
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        h.play(2, "Loopback radio");
        h.menu(R.id.share);
        // Sharing what is playing includes the stream URL. Sharing row 0 from its menu carries the
        // title only.
        assertEquals("Listening to Loopback radio " + h.base + "/stream",
                shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        h.contextItem(0, "Share");
        assertEquals("Listening to Sound check", shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsThenShowsTheExpandedList() {
        assertTrue(h.refreshSpins());
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() {
        h.contextItem(2, "Track info");
        assertTrue(h.info(R.id.title_text).startsWith("Loopback radio"));
        String status = h.info(R.id.shoutcast_text);
        // The status is passed as the failure message, so a wrong status is shown in full.
        assertTrue(status, status.startsWith("Online"));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        // Every asset descriptor maps to the "asset" key, so the artist registered next is what
        // the lookup for row 0 finds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        h.contextItem(0, "Track info");
        // Album is null because only the artist was registered. The description comes from the
        // track itself.
        assertEquals(Arrays.asList("Sound check", "Mivorio", "A short tone to check the speakers", null),
                Arrays.asList(h.info(R.id.title_text), h.info(R.id.artist_text), h.info(R.id.description_text), h.info(R.id.album_text)));
    }

    @Test
    public void setsATrackAsRingtoneOnceStorageIsAllowed() {
        SetRingtoneServiceTest.MediaStoreProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.contextItem(0, "Set as ringtone");
        // This path requests storage with code 1. The same code must come back in
        // onRequestPermissionsResult, with 0 meaning granted.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // Waits until the default ringtone is set, because setting it finishes after the
        // permission result has returned.
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE) != null);
        // The media store row names its file from the title: "Sound check" becomes
        // sound_check.mp3.
        assertEquals("sound_check.mp3", new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA)).getName());
    }

    @Test
    public void downloadsAndDeletesATrackFromItsContextMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.contextItem(3, "Download and play");
        h.awaitPlaying("Episode 1");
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
        h.play(0, "Sound check");
        h.contextItem(2, "Track info");
        h.info(R.id.title_text);
        h.rotate();
        screen = (Audio58060) h.activity();
        h.await(() -> "Sound check".equals(h.text(R.id.track_title)) && h.shown(R.id.pause));
        assertEquals(TRACKS, h.rows());
        // After recreation the dialog is found as the latest alert dialog. It still shows row 2's
        // title rather than that of the playing track.
        TextView title = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(title.getText().toString().startsWith("Loopback radio"));
    }
}
