/*
 * Runs one MediaPlayer at a time for the current track of its playlist, driven by start intents
 * (play, pause, stop, previous, next) and by bound screens through its public methods. Each track
 * goes through playCurrent, which picks the asset, the downloaded file or the URL and prepares
 * asynchronously. onPrepared then starts the track, onCompletion asks the playlist for the next
 * one, and onError stops with a message. Every state change passes through setState, which keeps
 * the playlist's copy of the state, the foreground notification and the STATE_CHANGED broadcast in
 * step. Playlists arrive from manager threads through offer, which moves them to the main thread
 * before takePlaylist decides whether to adopt them.
 */
package com.mivorio.dev452380.app449667;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the current track of its playlist with a MediaPlayer (asset
 * tracks from the app's assets under the playlist's folder, the others from their download when
 * the download cache holds one, else from their URL), moves
 * through the playlist by its order and repeat mode, runs in the foreground with a notification
 * while playing and tells the screens through local broadcasts. The playlist managers hand it a
 * newly loaded or expanded playlist through the static hooks.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared, and Stopped also ends the service.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.mivorio.dev452380.app449667.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev452380.app449667.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev452380.app449667.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev452380.app449667.audio.action.STOP";
    static final String ACTION_PREV = "com.mivorio.dev452380.app449667.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev452380.app449667.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev452380.app449667.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev452380.app449667.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app449667.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev452380.app449667.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev452380.app449667.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev452380.app449667.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.dev452380.app449667.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev452380.app449667.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev452380.app449667.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev452380.app449667.broadcast.ERROR";

    /**
     * Created on Android O and later in onCreate, before any notification uses it.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** The download cache that the screens switch AudioCacheService to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running instance, set in onCreate and cleared in onDestroy. */
    private static volatile AudioService running;

    /**
     * The track to play once the playlist that the last play-after-download intent asked for has
     * been loaded, while startPlaying is set. Screens that take over playback clear both.
     */
    public int startIndex;
    private boolean startPlaying;
    private String startPlaylistId;
    private String startTitle;
    /**
     * Kept so that the next loadAndPlay or onDestroy can unregister it, so at most one is
     * registered.
     */
    private BroadcastReceiver loadFailureReceiver;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track player was given; see getCurrentItem. */
    private AudioItem playerItem;
    /** Whether player plays the downloaded copy that the download cache holds of playerItem. */
    private boolean playingDownload;
    /** Whether player is prepared: it has a track with a position and duration. */
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** Echoed in STATE_CHANGED; the screens always send 0. */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so offer finds the service once onCreate has run.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so offers that are still posted and run after this find no service.
        running = null;
        releasePlayer();
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Keeps the last value when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // With a load intent, the track waits for the playlist; without one, it plays from the
            // playlist already held.
            if (intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)) {
                loadAndPlay(intent);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return false when there is no track to move to, and then
            // playback is left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused one. An index out of range
     * plays the current track, or the first.
     */
    private void play(int index) {
        // Reports an error and leaves the state alone when there is nothing to play.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: index -1 with a valid current index 3 plays track 3, and with no valid current
        // index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // Resumes without a new prepare only when the paused player holds this same track; any
        // other track is prepared from the start.
        if (playbackState == PlaybackState.Paused && prepared && playlist.getItem(index).isSameAs(playerItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playCurrent();
    }

    /**
     * The play-after-download intent: the manager named by the intent loads the playlist from its
     * file, and the track is played when AudioService.onPlaylistLoaded hands the playlist over.
     */
    private void loadAndPlay(Intent intent) {
        startPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        startTitle = intent.getStringExtra(EXTRA_TITLE);
        // Defaults to 0 when the extra is missing.
        startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        startPlaying = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
        }
        // The manager's broadcasts are named by its prefix: prefix "p." listens for
        // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Ignored once startPlaying is false, so a failure after the playlist was taken,
                // or after a screen cleared the flag, reports nothing.
                if (startPlaying) {
                    startPlaying = false;
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
            }
        };
        broadcastManager.registerReceiver(loadFailureReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            // The load never starts, so no playlist will come, and the wait is dropped here.
            startPlaying = false;
            broadcastError(getString(R.string.error_playlist_not_loaded));
        }
    }

    /** Takes a loaded or expanded playlist: the one a pending start waits for, or its own. */
    private void takePlaylist(Playlist loaded) {
        // Matches by id; any other playlist falls to the second branch.
        if (startPlaying && loaded.id != null && loaded.id.equals(startPlaylistId)) {
            startPlaying = false;
            setPlaylist(loaded);
            int index = startIndex;
            // The list may have changed since the download began: find the track by its title.
            AudioItem item = loaded.getItem(index);
            if (startTitle != null && (item == null || !startTitle.equals(item.title))) {
                // Example: with startIndex 2, where track 2 is titled "B" and startTitle "A" is at
                // index 0, track 0 plays; when no title matches, the index stays 2.
                for (int i = 0; i < loaded.size(); i++) {
                    if (startTitle.equals(loaded.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            // Goes through play, so an index out of range falls back to the current or the first
            // track.
            play(index);
        } else if (loaded.isSamePlaylist(playlist)) {
            // A new list of the playlist being played goes on from the track being played.
            int index = loaded.indexOf(playerItem);
            // When the track is gone from the new list, the list's own current index stands.
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    /** Prepares and then plays the playlist's current track. */
    private void playCurrent() {
        // Any previous player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            // A playlist with no current item ends playback.
            stop();
            return;
        }
        player = new MediaPlayer();
        // Set before the data source, so fail can name the track even when setting the source
        // throws.
        playerItem = item;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAsset()) {
                // Example: folder "rock" and uri "a.mp3" open the asset "rock/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed once the player has taken its data source.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                // A URL not marked downloaded gives "", and new File("").isFile() is false, so it
                // streams; so does one marked downloaded whose file is missing.
                String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
                playingDownload = new File(path).isFile();
                player.setDataSource(playingDownload ? path : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        // Screens hear of the new track before it is prepared, while position and duration still
        // read -1.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so hasTrack, getPosition and getDuration already work when the Playing
        // broadcast goes out.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist gives no next track, playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        return true;
    }

    /** The current track cannot be played: stops, then reports it. */
    private void fail() {
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.error_cannot_play, title));
    }

    private void pause() {
        // Does nothing while preparing or stopped.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Ends playback and the notification. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // playerItem and the playlist stay in place until the service is destroyed.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so hasTrack is false after any release.
        prepared = false;
    }

    /**
     * Sets and broadcasts the state. While a track is prepared or played the service is in the
     * foreground; a paused track keeps its notification, so its screen is one tap away.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // Preparing and Playing are reached only through playCurrent or a resume, both of
            // which need a playlist, and buildNotification reads it; each call refreshes the
            // notification with the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // true removes the notification on Stopped, and Paused keeps it.
            stopForeground(state == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, the category that loadAndPlay and the cache
        // services also put on theirs.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Shows the track's title and opens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist.title);
        // Without a class name, tapping the notification opens nothing.
        if (playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates it to
            // the latest playlist screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Nothing is playing, paused or being prepared: a new track may start. */
    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared, so its position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Whether the current track comes over the network, not from the app's assets or a download. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // An asset or a downloaded copy counts as local.
        return item != null && !item.isAsset() && !playingDownload;
    }

    /**
     * The track the player was given. It is kept apart from the playlist's index, so that a list
     * handed over before it is expanded, or refreshed, does not lose it.
     */
    public AudioItem getCurrentItem() {
        return playerItem;
    }

    /** The current track's title, or its URI when it has none; null without a track. */
    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        // Example: an item with an empty title shows its uri.
        return item == null ? null : TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    /** The position in the current track in milliseconds, -1 when unknown. */
    public int getPosition() {
        // In milliseconds from the MediaPlayer, and -1 while preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, -1 when unknown (as for live streams). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Only seeks made while prepared are applied and broadcast; earlier ones are dropped.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Held by the playlist object, so a playlist taken later brings its own repeat mode.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, these report OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swaps only the reference: the player keeps its track and the new list's index is not
        // touched.
        this.playlist = playlist;
    }

    /** Called by a playlist manager on its worker thread after a fresh load. */
    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** Called by a playlist manager on its worker thread after an expansion, with the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * On the main thread, the running service takes the playlist if a pending start waits for it
     * or if it is playing the playlist with the same id.
     */
    private static void offer(final Playlist playlist) {
        // Posts to the main thread, where intents and player callbacks are handled, so
        // takePlaylist never runs beside them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs rather than when it was posted, so a service destroyed
                // in between is skipped and the playlist dropped.
                AudioService service = running;
                if (service != null && playlist != null) {
                    service.takePlaylist(playlist);
                }
            }
        });
    }
}
