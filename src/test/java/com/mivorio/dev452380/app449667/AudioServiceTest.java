/*
 * Tests AudioService with a four-track playlist of remote URLs, each registered with
 * ShadowMediaPlayer as LENGTH milliseconds long. send delivers an action straight to
 * onStartCommand, then idles the main looper so the player callbacks queued by that action run.
 * endTrack moves the looper clock forward by one track length so the current track reaches its
 * end. State changes and errors are captured from local broadcasts.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev452380.app449667.AudioService.PlaybackState;
import com.mivorio.dev452380.app449667.Playlist.AdvanceReason;
import com.mivorio.dev452380.app449667.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in milliseconds; endTrack advances the clock by exactly this amount.
     */
    private static final int LENGTH = 1000;

    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        String[] urls = new String[4];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "http://127.0.0.1/t" + i + ".mp3";
            // Each URL gets a media entry of LENGTH milliseconds, which is the duration the play
            // test later reads back.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        playlist = new Playlist.PlaylistExpander("Test/list", "List")
                .expand(urls, urls, urls, new String[] {"remote", "remote", "remote", "remote"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, int index) {
        // Every command uses start id 1; index -1 goes with actions that take no track.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    }

    @Test
    public void playStartsTheTrackInTheForeground() {
        send(service.getPlayAction(), 2);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(LENGTH, service.getDuration());
        assertEquals("Playing", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioService.EXTRA_STATE));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getTrackTitle(), shadowOf(notification).getContentTitle());
    }

    @Test
    public void pauseNextPrevAndStop() {
        send(service.getPlayAction(), 0);
        // Playing for 300 ms before the pause lets the assertion below tell a resume (position
        // 300) from a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("resumed, not restarted", 300, service.getPosition());
        assertFalse(shadowOf(service).isForegroundStopped());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        RepeatMode[] modes = {RepeatMode.OFF, RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS};
        // Expected index after track 3, the last, ends: with OFF it stays at 3 and stops; with
        // ONE_TRACK it replays 3; with ALL_TRACKS it wraps to 0.
        int[] next = {3, 3, 0};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 3);
            endTrack();
            assertEquals(modes[i].name(), next[i], playlist.getCurrentIndex());
            // Playback is expected to continue after the end of the track for every mode except
            // OFF.
            assertEquals(modes[i].name(), modes[i] != RepeatMode.OFF, service.isPlaying());
        }
    }

    @Test
    public void theEndOfATrackFollowsTheShuffleOrder() {
        send(service.getPlayAction(), 0);
        // As a screen does while the service plays: the order starts with the current track.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        for (int i = 0; i < 3; i++) {
            // The playlist's own next track, found by moving there and back.
            playlist.advance(AdvanceReason.MANUAL);
            int expected = playlist.getCurrentIndex();
            playlist.previous();
            endTrack();
            assertEquals(expected, playlist.getCurrentIndex());
        }
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistThroughItsManagerAndPlaysTheTrack() throws Exception {
        Context context = service.getApplicationContext();
        new Playlist.PlaylistFile(playlist).save(context, "list.json");
        // Clearing the service's playlist forces the play intent to go through the manager's load
        // intent.
        service.setPlaylist(null);
        Intent load = Audio58054_PlaylistManager.createLoadIntent(context, "list.json");
        // The index is stale: the title finds the track.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_TITLE, playlist.getItem(2).title)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio58054_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, 0)), 0, 1);
        // The service starts the manager through the pending load intent; the test runs that start
        // itself, because nothing else delivers it.
        Intent started = shadowOf(service.getApplication()).getNextStartedService();
        Robolectric.buildService(Audio58054_PlaylistManager.class, started).create().startCommand(0, 1);
        // Polls for up to 200 times 50 ms for the manager's background load to hand the playlist
        // to the service.
        for (int i = 0; i < 200 && service.getPlaylist() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs the play that follows the load.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesError() {
        // Opening item 1's source now throws, so play is expected to stop and broadcast an error
        // with a message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("gone"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertNotNull(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }
}
