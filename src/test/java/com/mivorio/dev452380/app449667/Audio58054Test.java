/*
 * Drives Audio58054 under Robolectric through a ScreenHarness opened with the app's START action
 * before each test and stopped after it. The tests check the five-track list, playback controls,
 * the time display, shuffle and repeat, sharing, downloads, track info, and setting a sound. Since
 * playback, downloads and lookups finish off the main thread, checks on their results wait in
 * h.await rather than assert at once.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio58054Test {
    /**
     * The list order matters: rows are addressed by index, so 0 is the tuning tone, 2 is the live
     * stream and 3 and 4 are podcast episodes.
     */
    private static final List<String> TRACKS = Arrays.asList("Tuning tone", "Sample track", "Live radio", "Episode 1", "Episode 2");
    private ScreenHarness h;
    private Audio58054 screen;

    @Before
    public void open() throws Exception {
        h = new ScreenHarness(ScreenHarness.APP + "audio.action.START");
        screen = h.open(Audio58054.class);
    }

    @After
    public void close() {
        h.stop();
    }

    @Test
    public void opensFromHomeAndShowsTheTracks() {
        // Before anything plays, the title field shows the placeholder "No track".
        assertEquals(TRACKS, h.rows());
        assertEquals("No track", h.text(R.id.track_title));
    }

    @Test
    public void refreshSpinsThenShowsTheExpandedList() {
        // After the refresh spinner stops, the list holds the same five tracks in the same order.
        assertTrue(h.refreshSpins());
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void gotoCurrentTrackSaysNoneIsPlaying() {
        h.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() {
        // Row 2 is the live stream, so its info comes from the stream's status page and must be
        // awaited.
        h.contextItem(2, "Track info");
        h.await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // The title shows the track name, a blank line, then the song the stream reports.
        assertEquals("Live radio\n\nLoopback Tone", title);
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The listener count varies, so only the prefix is compared; the whole text is the failure
        // message.
        assertTrue(status, status.startsWith("Online\nListeners: "));
    }

    @Test
    public void setsATrackAsAlarmSoundOnceStorageIsAllowed() {
        SetRingtoneServiceTest.MediaStoreProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.contextItem(0, "Set as alarm sound");
        // Without the storage permission, the screen asks for it with request code 3 instead of
        // starting the service.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the grant back with the same code 3, which starts the alarm-sound request.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM) != null);
        // The stored path ends with the track's own file name, as taken from its URI's last
        // segment.
        assertEquals("tuning_tone.mp3", new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA)).getName());
    }

    @Test
    public void aLiveStreamOrMissingStorageIsNoSound() {
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.contextItem(2, "Set as notification sound");
        // Row 2 is refused before any storage check, because a stream has no file to copy.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        h.contextItem(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: there is no external storage", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts SetRingtoneService.
        assertEquals(null, h.lastStarted(SetRingtoneService.class));
    }

    @Test
    public void sharesATrackWithItsDetails() {
        h.contextItem(3, "Share");
        Intent send = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A podcast episode is shared with its podcast name and full download URL.
        assertEquals("Listening to Episode 1 (Loopback Podcast) " + h.base + "/files/Episode_1.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
        h.contextItem(0, "Share");
        // The tuning tone has no shareable URL, so only its title is sent.
        assertEquals("Listening to Tuning tone", shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatFromTheBarAndTheMenuAreKept() {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The colour filter of the shuffle button when off; later checks compare against it.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        List<String> toasts = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            toasts.add(ShadowToast.getTextOfLatestToast());
            icons.add(shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // Each tap moves repeat from off to one, one to all, and all back to off.
        assertEquals(Arrays.asList("Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);
        // Repeat-all and repeat-off use the same icon; only repeat-one has its own.
        assertEquals(Arrays.asList(R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp), icons);
        h.menu(R.id.repeat_mode_all);
        // Reopening checks that both the menu choice and the earlier shuffle tap were kept, not
        // just shown.
        screen = h.reopen(Audio58054.class);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        h.menu(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // Turning shuffle off from the menu restores the original tint of the bar button.
        assertEquals(off, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void downloadsAndDeletesATrackFromItsContextMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first two choices are present because the track is not yet downloaded; after
        // deleting the download, "Download" returns.
        assertEquals(Arrays.asList("Download and play", "Download", "Track info", "Set as ringtone",
                "Set as notification sound", "Set as alarm sound", "Share"), h.contextMenu(1));
        h.contextItem(4, "Download and play");
        h.await(() -> "Episode 2".equals(h.text(R.id.track_title)) && h.player.get().isPlaying());
        // The cache maps the episode's URL to a local path, which must exist once playback has
        // started.
        File file = new File(h.cache.get().getFilePath(h.base + "/files/Episode_2.mp3"));
        assertTrue(file.exists());
        h.playsTheDownloadFromItsRow(4, 0, h.base + "/files/Episode_2.mp3");
        h.contextItem(4, "Delete download");
        h.await(() -> h.contextMenu(4).contains("Download"));
        assertFalse(file.exists());
    }

    @Test
    public void tappingATrackPlaysIt() {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        h.play(0, "Tuning tone");
        // Two seconds of playback must show play hidden, pause shown and a current time of "0:02".
        h.idle(2000);
        assertEquals(Arrays.asList(false, true), Arrays.asList(h.shown(R.id.play), h.shown(R.id.pause)));
        assertEquals(Arrays.asList("0:02", "0:10"), Arrays.asList(h.text(R.id.time_current), h.text(R.id.time_total)));
        assertTrue(seekBar.getProgress() >= 2000);
        // The seek bar's range is the whole track in milliseconds.
        assertEquals(ScreenHarness.TRACK_MILLIS, seekBar.getMax());
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrackAndGoesOnToTheNext() {
        h.play(1, "Sample track");
        // Refreshing while a track plays must not stop it or change which track is playing.
        assertTrue(h.refreshSpins());
        assertEquals(Arrays.asList("Sample track", "Sample track"), Arrays.asList(h.text(R.id.track_title), h.player.get().getTrackTitle()));
        h.idle(ScreenHarness.TRACK_MILLIS);
        // Running out the track's full length must move on to row 2, the next track in order.
        assertEquals("the track after it", "Live radio", h.text(R.id.track_title));
        h.awaitPlaying("Live radio");
        Intent open = shadowOf(shadowOf(h.player.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The foreground notification of the player opens Audio58054 when tapped.
        assertEquals(Audio58054.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theNotificationOfAListLoadedFromItsFileOpensTheScreen() {
        screen = h.reopen(Audio58054.class);
        // On reopening, the screen starts the playlist manager with a LOAD action to read the
        // saved list.
        assertTrue(h.lastStarted(Audio58054_PlaylistManager.class).getAction().endsWith("action.LOAD"));
        h.play(1, "Sample track");
        Intent open = shadowOf(shadowOf(h.player.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio58054.class.getName(), open.getComponent().getClassName());
        // The notification's intent marks that the screen was opened from it.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausePreviousNextAndStop() {
        h.play(0, "Tuning tone");
        screen.findViewById(R.id.pause).performClick();
        h.await(() -> h.shown(R.id.play));
        assertTrue(h.player.get().isPaused());
        h.idle(500);
        // While paused the time blinks, so after 500 ms it is hidden.
        assertFalse("the time blinks while paused", h.shown(R.id.time_current));
        screen.findViewById(R.id.next).performClick();
        h.await(() -> "Sample track".equals(h.text(R.id.track_title)) && h.player.get().isPlaying());
        h.idle(1250);
        // After 1250 ms of playing, the time must be visible, showing that the blinking has
        // stopped.
        assertTrue("and stands still while playing", h.shown(R.id.time_current));
        screen.findViewById(R.id.prev).performClick();
        h.await(() -> "Tuning tone".equals(h.text(R.id.track_title)) && h.player.get().isPlaying());
        h.menu(R.id.stop);
        h.await(() -> h.player.get().isStopped());
        // Stopping clears the title, resets the time to "0:00" and shows play again.
        assertEquals(Arrays.asList(true, false, "", "0:00"),
                Arrays.asList(h.shown(R.id.play), h.shown(R.id.pause), h.text(R.id.track_title), h.text(R.id.time_current)));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        h.play(0, "Tuning tone");
        h.seek(7000);
        // The player's position and the displayed time both follow the 7000 ms seek.
        assertEquals(7000, h.player.get().getPosition());
        assertEquals("0:07", h.text(R.id.time_current));
    }

    @Test
    public void sharesWhatIsPlaying() {
        h.play(2, "Live radio");
        h.menu(R.id.share);
        // Sharing from the menu uses the playing track; for a live stream that is its stream URL.
        assertEquals("Listening to Live radio " + h.base + "/stream",
                shadowOf(h.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatAllPlayEveryTrackOnceThenStartOver() {
        h.play(0, "Tuning tone");
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two taps on repeat turn it from off through one to all.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < TRACKS.size(); i++) {
            String before = h.text(R.id.track_title);
            screen.findViewById(R.id.next).performClick();
            h.await(() -> !before.equals(h.text(R.id.track_title)) && h.player.get().isPlaying());
            played.add(h.text(R.id.track_title));
        }
        // With repeat-all, the fifth Next wraps back to the track where playback began.
        assertEquals("Tuning tone", played.get(TRACKS.size() - 1));
        // The first four Nexts must play each other track exactly once, in any shuffled order.
        assertEquals(new HashSet<>(TRACKS.subList(1, TRACKS.size())), new HashSet<>(played.subList(0, TRACKS.size() - 1)));
    }

    @Test
    public void rotationKeepsTheTrackAndTheTrackInfo() {
        h.play(0, "Tuning tone");
        // The dialog is for row 2 while row 0 plays, so the test checks both survive rotation
        // independently.
        h.contextItem(2, "Track info");
        h.await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        h.rotate();
        // Rotation makes a new activity, so the test must use the harness's current one.
        screen = (Audio58054) h.activity();
        h.await(() -> "Tuning tone".equals(h.text(R.id.track_title)) && h.shown(R.id.pause));
        assertEquals(TRACKS, h.rows());
        TextView title = (TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.title_text);
        // The track-info dialog is rebuilt after rotation and still shows the live stream's title.
        assertTrue(title.getText().toString().startsWith("Live radio"));
    }
}
