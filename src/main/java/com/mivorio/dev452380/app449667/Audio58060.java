/*
 * Shows an audio playlist with a player bar (play, pause, previous, next, seek, shuffle, repeat)
 * and per-row actions, and keeps the list in step with a separately running player service and a
 * download cache service. The playlist is either built straight from resource arrays or, when
 * expandable, comes from Audio58060_PlaylistManager, a service that loads, expands and saves it
 * and answers through local broadcasts; PlaylistManagerReceiver turns those broadcasts into a new
 * playlist handed to the player. onStart binds the player and cache services and registers three
 * receivers, and onStop may save the list, then unbinds and unregisters, so most handlers
 * null-check audioService and cacheService. Shuffle and repeat choices are kept in private
 * preferences and copied onto both the activity's and the service's playlist. Row context menus
 * lead to a track-info lookup shown in managed dialogs, and to a settings-then-storage permission
 * chain that ends in SetRingtoneService.
 */
package com.mivorio.dev452380.app449667;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click listener for the player-bar buttons and, through
 * PlaylistAdapter's listener interfaces, receives row taps in onItemClick and builds row context
 * menus in onCreateItemContextMenu; refreshPlaylistView passes this instance to the adapter three
 * times.
 */
public class Audio58060 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Name of the private preferences file that holds the shuffle and repeat choices; the list
     * scroll position goes to getPreferences instead, which is a separate per-activity file.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev452380.app449667.AudioActivity";
    /**
     * Keys under which enum name() strings are stored; readSavedShuffleMode and
     * readSavedRepeatMode turn them back with valueOf, so renaming an enum constant leaves an old
     * stored value unreadable.
     */
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
    /**
     * Playlist file name sent to Audio58060_PlaylistManager when saving and expanding;
     * loadPlaylist and the download-now flow pass the same name as a literal, so all of them must
     * change together.
     */
    private static final String FILE_NAME = "Audio58060_playlist.json";
    /**
     * Request codes for the storage permission request, also held in permissionRequestCode while a
     * sound request waits; ensureStoragePermission and onRequestPermissionsResult map 1, 2 and 3
     * to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action a row menu item stands for, while the item
     * id carries the row position. onCreateItemContextMenu adds track info, ringtone,
     * notification, alarm and share items; the download, playback and reset groups are handled
     * whenever a menu item carries their id.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_NOW = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_STREAM = 14;
    private static final int GROUP_PLAY_CACHE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run there; showTrackInfo and the track-info error paths post their UI work through it from
     * task callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track info dialog contents plus the dialog's scroll offset; showTrackInfo fills them,
     * onPrepareDialog renders them, and they pass through the saved-instance bundle so a recreated
     * activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up: set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, cleared when the lookup ends or is cancelled, and saved
     * under GettingTrackInfo across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; onDestroy and cancelling the progress dialog cancel it, and
     * showTrackInfo drops it once results arrive.
     */
    ProgressTask trackInfoTask;
    /**
     * A live-stream URL equal to this one skips the remote lookup in onPrepareDialog and shows an
     * empty info page instead; the value is saved to and restored from the bundle.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it,
     * onSaveInstanceState reads the scroll offset only while it is set, and onCreate uses the
     * restored value to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves it through AppInfo; the share actions use it to name the app when
     * there is no track text.
     */
    int appId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a service title
     * may overwrite it.
     */
    private String statusText;
    /**
     * Player service instance taken from the binder on connect; it is kept after onStop unbinds
     * and only cleared in onDestroy, so methods that use it between those points talk to the last
     * connected instance.
     */
    private AudioService audioService;
    /**
     * serviceBound marks a live connection; bindingPending is set as soon as bindService is
     * called, so onStart does not bind twice before the connection callback and onStop unbinds
     * even if the callback has not come yet.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null until the
     * options menu is built and whenever the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists; onCreateOptionsMenu
     * starts the animation then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter; it may be replaced by the service's own instance when both
     * are the same playlist, or by the playlist manager's copy after a load or expand.
     */
    private Playlist playlist;
    /**
     * Whether the track arrays describe a playlist that Audio58060_PlaylistManager must expand; it
     * decides between the broadcast-driven load path and building the list directly, and whether
     * onStop and onRestart involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both the service and a playlist are present; onCreate clears it
     * and both consumers reset it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Sound request waiting on a permission: the request code (1 to 3) and the row. -1 in both
     * means nothing is pending; every declined dialog, denial or completed request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * One Toast reused by showToast, so quick repeated taps on shuffle or repeat change the
     * visible text instead of queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF, white with its alpha
     * lowered from 0xFF to 0xDF. Both tints start there until applyToolbarColors sets them from
     * the theme or the swatch.
     */
    private int primaryColorValue = Color.WHITE - 0x20000000;
    private int secondaryColorValue = Color.WHITE - 0x20000000;
    /**
     * Toolbar swatch colour last applied as the player bar background; stays 0 until
     * onToolbarSwatchReady receives a colour other than white.
     */
    private int swatchColor;
    /**
     * Switches that decide which row menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; showShareAction decides between promoting the share item
     * and removing it from the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Newest cache sync task, cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Cache service binding state, set by cacheConnection; cacheService is null until the first
     * connection, so download and delete fall back to starting the service with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheRequest cacheRequest;
    /**
     * Receiver for playlist manager broadcasts, registered in onStart and removed in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Visibility that the next blinker run applies to the elapsed-time view.
     */
    private boolean blinkOn = false;
    /**
     * Each run flips the elapsed time between visible and invisible. resetBlink stops it and
     * leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so a blink before the first
            // time update does nothing.
            if (Audio58060.this.currentTimeView != null) {
                Audio58060.this.currentTimeView
                        .setVisibility(blinkOn ? View.VISIBLE
                                : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while the service reports playing, so a pause or stop ends the loop and
     * updatePlaybackUi restarts it. A position of -1 shows 0:00. onStop nulls seekBar, which also
     * ends the loop at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * setAsSound checks this before starting SetRingtoneService, and shows a message naming the
     * sound type when the state is anything but mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the player bar, restores saved state and reads the auto-play extra, then picks the
     * playlist path: a direct build from resource arrays, an asynchronous load through the
     * playlist manager, or, when the manager is already busy, waiting for its broadcast. Binding
     * to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58060_activity_title);

        // The player controls live in a ViewStub that is inflated here; NO_ID leaves the inflated
        // root with the id set in its own layout instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();

            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields because updatePlayPauseButtons toggles them; it looks
        // them up again if these lookups fail.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all route to onClick by view id; missing views are
        // skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the check keeps a value already set.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        // Restores what onSaveInstanceState wrote; the keys here must match that method's exactly.
        if (savedInstanceState != null) {
            // restore saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingInfo folds an open info dialog and an unfinished lookup into one flag, which
            // only affects the playlist load below.
            showingInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // track info was still being fetched, so don't start a new automatic load
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown before the service connects; a later connect replaces it
            // only when the text is missing or is the no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startedIntent = getIntent();

        if (startedIntent != null) {
            // Row to auto-play, -1 when the extra is absent; onServiceConnected or
            // refreshPlaylistView consumes it, whichever first runs with both a playlist and a
            // service.
            autoPlayTrackIndex = startedIntent.getIntExtra("AutoPlayTrack", -1);
            startedIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, expandable lists are loaded through it: the max age is
        // 86400000 ms (24 hours) normally and 0 while a track info dialog is shown or being
        // fetched, and the result arrives in PlaylistManagerReceiver. Other lists are built right
        // here from the resource arrays.
        if (!Audio58060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58060_track_types, R.array.Audio58060_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                boolean autoLoad = !showingTrackInfo
                        && !showingInfo;

                loadPlaylist(autoLoad ? 86400000L : 0L);
            } else {
                // Builds the playlist synchronously with the same id string that expandPlaylist
                // uses, takes shuffle and repeat from getShuffleMode and getRepeatMode, and shows
                // it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio58060/playlist_5";
                expander = expander.withResources(this, R.array.Audio58060_track_files,
                        R.array.Audio58060_track_titles, R.array.Audio58060_track_descriptions, R.array.Audio58060_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is mid-load or mid-expand. A fresh start recomputes the flags, while a
            // recreation keeps the restored ones; either way the result arrives later as a
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58060_track_types, R.array.Audio58060_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation during an expand; when the menu is not built yet,
            // startRefreshAnimation only records the request.
            if (Audio58060_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White is the signal to take the control colours from the theme's toolbar_theme;
        // onToolbarSwatchReady calls again with the real text colour.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to the player service. On connect it redraws the controls, resumes blinking when
     * this playlist is paused, reconciles the two playlists, runs a pending auto-play and redraws
     * the shuffle and repeat indicators. A disconnect only clears serviceBound and keeps the
     * service reference.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(
                ComponentName componentName) {
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(
                ComponentName componentName, IBinder binder) {
            // The binder hands back the service through serviceRef; the result is checked for null
            // before use below.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no playlist or an empty one takes ours
            // without starting; a service already holding the same playlist keeps its instance,
            // which the activity and adapter then share; a service on some other playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();

                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                } else if (playlist.isSamePlaylist(tempPlaylist)) {
                    playlist = tempPlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }
                // A pending auto-play runs once: the intent's row first, otherwise row 0 when
                // autoPlayFirst is set. Both requests are cleared afterwards.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            Playlist.PlaybackOrder shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
    };

    /**
     * Connection to the cache service. On connect it switches to audio_cache.dat, preloads this
     * activity's cache file, starts a sync pass and hands the service to the adapter. A disconnect
     * drops the binding flag and the pending request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.preload("Audio58060_cache.dat");
            syncCache();
            // An adapter exists only after the playlist has been shown; refreshPlaylistView also
            // passes the service, so either order of list and connection works.
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName componentName) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * True only when both the service and a playlist exist and the service holds the same playlist
     * as this activity; controls, receivers and the sync use it to tell whether the player state
     * belongs to this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty names count as missing without touching the file system; otherwise the file at
     * the cache service's path must exist. Returns false while no cache service is connected.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs a CacheSyncTask for the rows; onStop cancels the last one.
     */
    private void syncCache() {
        // owner must be set before execute, because doInBackground reads every activity field
        // through it.
        syncTask = new CacheSyncTask();
        syncTask.owner = this;
        syncTask.execute();
    }

    /**
     * Runs off the main thread and reconciles each row's cache entry with the cache setting, the
     * files on disk and the player state, returning whether any entry changed. With a player
     * reference it also clears stale PLAYING or STREAMING states and writes the current track's
     * state; without one it only checks downloaded entries. Cancellation is checked once per row.
     */
    final class CacheSyncTask extends
            AsyncTask {
        Audio58060 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean somethingChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per pass, so a change made during a pass applies
                // from the next one.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison uses
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // An entry flagged downloaded stays so only while caching is on and
                            // its file exists; otherwise it is marked incomplete. An entry in
                            // DOWNLOADED state without the flag becomes NONE when invalid, or is
                            // marked complete when valid. For example, turning caching off marks
                            // every downloaded row incomplete on the next pass.
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem ci = owner.cacheService.getCacheItem(url);

                                // check if the file used to be cached but
                                // preference changed
                                if (ci.downloaded) {
                                    boolean validCache = keepCached
                                            && owner.cacheFileExists(ci.fileName);
                                    if (!validCache) {
                                        // entry needs refresh
                                        owner.cacheService.setComplete(url, false);
                                        somethingChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache = keepCached
                                            && owner.cacheFileExists(ci.fileName);
                                    if (!validCache) {
                                        // entry needs refresh
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.cacheService.setComplete(url, true);
                                    }
                                    somethingChanged = true;
                                }

                                // restore a queued item if autodownload is enabled
                                CacheItem.CacheState state = ci.state;

                                // Queued downloads restart only while queueing is on, and are
                                // skipped for items that are not downloadable or are live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.playerType.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                // check for an invalid streaming or playing state
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!isCurrentPlaylist || !currentTrack) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                            // The current track's state is written from the service on every pass
                            // and counted as a change even when it is unchanged, so the list
                            // redraws after each pass while a track plays or is paused.
                            if (isCurrentPlaylist) {
                                // check for pause status
                                if (currentTrack) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        somethingChanged = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // audio service not active, so only check validity of entries in our cache
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.containsItem(url)) {
                                CacheItem ci = owner.cacheService.getCacheItem(url);

                                // check if the file used to be cached but
                                // preference changed
                                if (ci.downloaded) {
                                    boolean validCache = keepCached
                                            && owner.cacheFileExists(ci.fileName);

                                    if (!validCache) {
                                        // entry needs refresh
                                        owner.cacheService.setComplete(url, false);
                                        somethingChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache = keepCached
                                            && owner.cacheFileExists(ci.fileName);

                                    if (!validCache) {
                                        // entry needs refresh
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        owner.cacheService.setComplete(url, true);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return somethingChanged;
        }

        /**
         * Runs on the main thread; a cancelled task or a pass without changes leaves the list
         * alone, otherwise the whole list is redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the secondary tint; SHUFFLE keeps the current drawable
     * and uses the primary tint; any other order sets the icon and secondary tint and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColorValue;

                    break;
                case SHUFFLE:
                    color = primaryColorValue;

                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColorValue,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Private preferences file shared by the shuffle and repeat readers and writers.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because readSavedShuffleMode falls back to SEQUENTIAL when
     * nothing is stored, the playlist, the service and the final SEQUENTIAL default are consulted
     * only when getPrefs returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playlistMode = readSavedShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                // use the playlist's last mode, if we have one
                playlistMode = playlist.playbackOrder;
            } else if (audioService != null) {
                // no playlist, try to use playlist mode from audio service
                playlistMode = audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same order as getShuffleMode: the stored preference, which defaults to OFF, then the
     * playlist, then the service, and OFF when none is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                // use the playlist's last mode, if we have one
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // no playlist, so see if the player remembers a mode
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;

    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint and ALL_TRACKS the repeat icon in the primary tint; the filter set at the end
     * replaces the theme colorPrimary filter set in the ALL_TRACKS case. Unknown modes take the
     * OFF look and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColorValue;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColorValue;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColorValue;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColorValue,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, set before the
     * service starts so the save sees this list. PlaylistManagerReceiver takes no action on the
     * PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.SAVE", null, this,
                Audio58060_PlaylistManager.class);
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", FILE_NAME);

        Audio58060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Hands the manager a playlist built without the withResources step but with this list's id,
     * load mode, modes and class name, plus the resource ids of the four track arrays. The manager
     * is asked to save after expanding and answers with PLAYLIST_EXPANDED or ERROR, both of which
     * end the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio58060_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio58060/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio58060_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio58060_track_files);
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio58060_track_titles);
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio58060_track_descriptions);
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio58060_track_types);
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", FILE_NAME);
        i.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Reads the stored repeat mode name, OFF when absent. A stored name that matches no RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeat = prefs.getString(REPEAT_MODE_PREF_NAME, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    /**
     * Same as readSavedRepeatMode for the playback order, SEQUENTIAL when absent.
     */
    private Playlist.PlaybackOrder readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder shuffleMode = null;

        if (prefs != null) {
            String shuffle = prefs.getString(PLAYLIST_MODE_PREF_NAME,
                    Playlist.PlaybackOrder.SEQUENTIAL.name());

            shuffleMode = Playlist.PlaybackOrder.valueOf(shuffle);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, row 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, for example an empty list or one row taller than the screen, and that
     * is stored as 0. commit writes synchronously, so the value is on disk before onPause returns.
     */
    private void saveScrollPosition() {
        SharedPreferences prefs;

        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * in startProgressWhenReady for onCreateOptionsMenu. The flag ends false once the animation
     * has actually started.
     */
    private void startRefreshAnimation() {
        boolean startProgress;

        if (refreshMenuItem == null) {
            // menu item not created yet (or already closed)
            startProgress = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the action view if present and drops any waiting request, so a menu built later
     * does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on each call because onStop nulls it. While the service plays this
     * playlist, the bar is enabled and filled from the service, the title comes from the service
     * only when none is shown, the once-a-second refresh starts if playing, and a seek listener is
     * attached. Otherwise the bar, times and buttons reset, the title shows no_track, blinking
     * stops and the list redraws.
     */
    private void updatePlaybackUi() {
        boolean samePlaylist;
        int pos;
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            samePlaylist = audioService != null && isPlayingCurrentPlaylist();

            if (audioService != null && samePlaylist) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0, and the duration and time
                // texts are left as they were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call replaces the previous listener. Only user drags act: they seek the
                // service while it plays this playlist, and update the elapsed-time text in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar beingSeeked) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int pos,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTimeText(TimeFormat.format(pos));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service plays this activity's
     * playlist, play otherwise, including while it plays another list. Missing button views are
     * looked up again here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonVisible = isPlaying;

        if (isPlaying && !isPlayingCurrentPlaylist()) {
            // we are stopped or playing from a different playlist
            buttonVisible = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (buttonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (buttonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and forces the elapsed time visible, since stopping mid-blink could leave it
     * hidden. Does nothing before the time view has been found.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can be saved and applied
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the playlist's current index, then plays only when the adapter has an item at that row
     * and a service reference exists. The playlist is handed to the service and a play intent
     * carries the row; for example, tapping row 3 sends TRACK_INDEX 3. If not bound, the same
     * intent is used to bind; otherwise the controls redraw at once.
     */
    private void playTrack(int filePos) {
        if (playlist != null) {
            playlist.setCurrentIndex(filePos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = adapter.getItem(filePos);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", filePos);
            startService(i);

            // reset the title view so the next service text update is applied
            trackTitleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58060_activity_title);
    }

    /**
     * When the activity comes back from the background, an expandable list is refreshed according
     * to the manager's stored status: EXPANDED starts a new expand and SAVED a load with the
     * 24-hour max age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio58060_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // the normal period between fetches
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player and cache services unless a binding is live or pending, registers the three
     * local receivers that are absent, and redraws the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent i = new Intent("com.mivorio.dev452380.app449667.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries player type 0, as do the play intents in onClick and the
            // download-now flow.
            i.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player, and onStop unbinds
            // both together.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so one registration per receiver is active per start.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app449667.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app449667.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // audioService may still hold the instance from an earlier start until the new connection
        // arrives; onServiceConnected redraws again.
        updatePlaybackUi();
    }

    /**
     * Called on return from the system write-settings screen. If the permission is now granted and
     * a sound request waits, the flow goes on to the storage permission; otherwise the waiting
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // if a request to set a sound was pending
                // open the permission request dialog for that request
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {

                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 nothing has to be granted at run time, so this stays true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // WRITE_SETTINGS has to be granted by the user from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of setting a sound. It records the request and, if storage writing is not
     * granted, asks for it, first through an explanation dialog when the system says one is due;
     * the answer arrives in onRequestPermissionsResult. With the permission already granted it
     * sets the sound now and clears the waiting request.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        boolean canWrite;

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        canWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!canWrite) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain the request first, then ask again if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which holds the same value as requestCode
                                // because it was set at the top of the method.
                                ActivityCompat.requestPermissions(Audio58060.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to its RingtoneManager type; an unknown code sets nothing but
            // still clears the waiting request.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers, drops cached views and ends the
     * refresh animation. audioService itself is not cleared here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio58060_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindingPending covers a bind whose connection has not arrived yet, so both connections
        // are released in that case too.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar also ends progressUpdater at its next run; setTrackTitle looks the title
        // view up again when next needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup and clears the lookup item and the player reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first visible row so restoreScrollPosition can return to it when the list is
     * shown again.
     */
    @Override
    public void onPause() {
        super.onPause();

        // remember the list position
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores under the same keys. The info dialog's scroll offset
     * is read from the live view only while the dialog is showing; otherwise no offset is saved
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared lookup whether a parent is reachable for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Play hands this activity's playlist to the service and starts its current row, or row 0
     * without a playlist; pause and stop go straight to the service. Previous and next go to the
     * service only while it plays this playlist; otherwise they move the selection in the local
     * list. The indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // change selection in list directly
                    playlist.previous();

                    // instead of finding the new row, just refresh the whole list
                    // in order to update the "currently playing" icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // instead of finding the new row, just refresh the whole list
                    // in order to update the "currently playing" icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.indicator_shuffle:
                // Toggles between SHUFFLE and SEQUENTIAL based on getShuffleMode; any order other
                // than SEQUENTIAL switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the mode and
                // shows a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the text inside listening_to. With a title it is the title followed, in parentheses,
     * by whichever of artist, album and year are non-empty: title Song, artist A and year 1999
     * give "Song (A, 1999)"; the URI is appended when the item shows URLs. Without a title it is
     * the URI alone, and a null item gives an empty text.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";

                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                if (item.showsUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Builds the long-press menu for a valid row. Each item's id is the row position and its group
     * is the action; the ringtone item appears only where a phone service is reported, and each
     * sound or share item only while its switch is on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            boolean validItem = selectedItem != null;

            if (validItem) {
                menu.setHeaderTitle(selectedItem.title);

                // The item id carries the playlist position, which onContextItemSelected reads
                // back, so ids here must always be row positions.
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row back from the item id; an id of -1 or an unknown group goes to the base class.
     * Row actions fetch their item by that position from the current playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listPos = item.getItemId();

        if (listPos == -1) {
            return super.onContextItemSelected(item);
        }

        Intent i;

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for pendingTrackItem.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPos);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    }
                }
                break;
            // Downloads the row and plays it afterwards: a play intent carrying the row, player
            // type, playlist id, manager action prefix, title and a pending intent that reloads
            // the playlist file is wrapped in a PendingIntent for the cache to fire. Each
            // PendingIntent gets its own IdGenerator request code, so one does not replace another
            // with an equal intent. Items that are not downloadable, and live streams, are
            // skipped.
            case GROUP_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPos);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                        // set the pending intent to continue after the download completes
                        int id = IdGenerator.next();
                        Playlist target = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev452380.app449667.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", listPos);
                        playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);

                        if (target != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_ID", target.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio58060_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app449667.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio58060_PlaylistManager.createLoadIntent(this, "Audio58060_playlist.json");
                        playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent postDownloadIntent = PendingIntent.getService(this, id,
                                playIntent, 0);

                        if (postDownloadIntent != null) {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with autoplay on and the same pending intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, postDownloadIntent);
                            } else {
                                i = new Intent(
                                        "com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT", postDownloadIntent);
                                startService(i);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without playback, skipped for items that are not downloadable or are
            // live streams; it uses the connected service or a DOWNLOAD intent with autoplay off.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPos);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            i = new Intent(
                                    "com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioItem.uri);
                            i
                                    .putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY",
                                            false);
                            startService(i);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; there is no intent fallback here.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPos);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the downloaded file through the connected service or, when there is none, a
            // DELETE intent.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPos);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            i = new Intent(
                                    "com.mivorio.dev452380.app449667.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            // Both groups play the row the same way through playTrack.
            case GROUP_PLAY_STREAM:
            case GROUP_PLAY_CACHE:
                playTrack(listPos);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service plays this playlist and the row is its current one;
            // otherwise the choice is ignored.
            case GROUP_PAUSE:
                if (audioService == null || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (playlist.isCurrentIndex(listPos)) {
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                    i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            // Same checks as pause, sending stop instead.
            case GROUP_STOP:
                if (audioService == null || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (playlist.isCurrentIndex(listPos)) {
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                    i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            // Resets the row's saved progress to 0 in the cache; when the row is the current one
            // of this playlist in the player, the player also seeks to 0. Without a cache service,
            // a row that is not current is left as it is.
            case GROUP_RESET:
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean needRefresh = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listPos)) {
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                    audioService.seekTo(0);
                    // set percent completed to 0 (in the player as well as the cacheservice)
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackKey(listPos), 0);
                    }
                    needRefresh = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackKey(listPos), 0);
                    needRefresh = true;
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // A sound request passes two permissions in order: write settings first (a system
            // screen, answered in onActivityResult), then storage (a runtime request, answered in
            // onRequestPermissionsResult), then setAsSound. Notification and alarm sounds follow
            // the same shape.
            case GROUP_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, listPos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, listPos);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:

                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, listPos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, listPos);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, listPos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, listPos);
                    }
                }
                break;
            // Shares, through ACTION_SEND, the text formatTrackLabel builds, or the app name when
            // that text is empty; a missing item or playlist shows a toast instead.
            case GROUP_SHARE:
                if (allowShare) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(listPos);
                        if (shareItem != null) {
                            String trackString = formatTrackLabel(shareItem);

                            if (trackString.length() == 0) {
                                trackString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * False for null; otherwise true unless the text equals the last failed URL.
     */
    private boolean isNewUrl(String text) {
        return text != null && !text.equals(lastFailedUrl);
    }

    /**
     * The track-info helpers' steps around filling the trackInfo* fields: the lookup is over (no
     * task, no pending item), the new info shows from the top, and the dialog is built anew.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoView() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Runs on whatever thread the lookup reports from: it clears the task and item there, then
     * posts the dialog work to the main thread. A real result gives the title with its description
     * and a status block of online state, listeners, peak, maximum and bitrate; null or
     * LoadResult.empty(), compared by identity, gives the bare title. Album, artist and year are
     * blanked and the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    String titleText = null;
                    String shoutcastText = "";
                    if (result != null && result != LoadResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        if (result.getDescription().length() > 0) {
                            titleText = item.title + lineBreak + lineBreak
                                    + result.getDescription();
                        } else {
                            titleText = item.title;
                        }
                        // Any non-zero online value counts as online.
                        shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else // no info or failure
                    {
                        titleText = item.title;
                        shoutcastText = "";
                    }
                    trackInfoTitle = titleText;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Records the waiting request and asks the user to open the system write-settings screen for
     * this package; the reply returns through onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int audioPos) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = audioPos;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app449667"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Continues a sound request once storage permission is granted, using the row kept in
     * permissionTrackIndex. Every outcome, including a denial and codes handled by the base class,
     * clears the waiting request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the original call again
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the original call again
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the original call again
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
     * not a live stream and, for ringtones, that a phone service is reported; each failure shows a
     * toast. On success SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_ITEM", item);
                        localIntent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(localIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Display name for a RingtoneManager type; only the ringtone, notification and alarm types are
     * accepted, and any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * hides the ringtone action and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); dismissing with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialog.create().show();

    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before every show. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and closing it either way clears showingTrackInfo. Cancelling the progress
     * dialog cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case DIALOG_PROGRESS_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                // Only a running lookup is cancelled and the dialog removed, so
                                // the next show creates a fresh dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog ids for showDialog and removeDialog; the write-settings request code 50 is kept apart
     * from the permission codes 1 to 3.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_GET_TRACK_INFO = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Handles the playlist manager's replies. A loaded playlist replaces the activity's, takes the
     * stored shuffle and repeat modes, goes to the service, is shown and saved; a failed load
     * starts an expand; an expanded playlist is handled the same way without saving and ends the
     * refresh animation. An ERROR carrying status ERROR_EXPANDING also ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // reassign our playlist before starting the service

                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(
                        playlist));
                // The modes are read before the swap, so they come from the stored preferences or
                // from the list shown so far, and the new list then takes them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                final Playlist newPlaylist = Audio58060_PlaylistManager
                        .getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The new list's own modes are overwritten with the ones read before the swap.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the player was idle or on this list, the new list is set on it here as
                    // well.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Decided before the playlist field changes: true when the service exists and has
                // no playlist or holds the same playlist as the one shown so far.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(
                        playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                final Playlist newPlaylist = Audio58060_PlaylistManager
                        .getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Reached only for the ERROR action; SAVED and any other action pass through the
                // chain with nothing done.
                String status = intent
                        .getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new list to the player without losing its place. If the player holds a list that
     * differs from the activity's and is not the same playlist as the new one, nothing is handed
     * over. For the same playlist with changed contents, the old current index is kept while it
     * still points at the playing item; otherwise the playing item is looked up in the new list,
     * first as an item and then by URI. For example, with no old index and the playing URI at row
     * 5 of the new list, the index becomes 5.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepareSync();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentItem = oldPlaylist.getCurrentIndex();
                    // keep the stored index if it still points at the playing item
                    if (currentItem == -1
                            || !AudioItem.equalItems(oldPlaylist.getItem(currentItem),
                            audioService.getCurrentItem())) {
                        AudioItem currentPlayingItem = audioService.getCurrentItem();

                        if (currentPlayingItem != null) {
                            currentItem = newPlaylist.indexOf(currentPlayingItem);
                            if (currentItem == -1) {
                                currentItem = newPlaylist.indexOf(currentPlayingItem.uri);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItem)) {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // The new list takes the player's current playback state before being handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, passes the cache
     * service (null before it connects) and restores the saved scroll position. A pending
     * auto-play runs only while the player is stopped, or paused on another playlist; either way
     * the request is consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58060));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }


    /**
     * Asks the manager to load the playlist file, sending maxAgeMillis as MAX_AGE_MILLISECS for
     * the manager to interpret. The replies include PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and
     * the latter starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent j = new Intent("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.LOAD",
                null, this, Audio58060_PlaylistManager.class);

        j.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME",
                "Audio58060_playlist.json");

        j.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(j);
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it fills each section from
     * the trackInfo fields and hides the heading, rule and text of every empty section, with the
     * title falling back to track_has_no_title. For the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView captionView;
        View headingView;
        View lineView;
        TextView textView;
        final ScrollView infoScrollView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    captionView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (captionView != null) {
                        captionView
                                .setText((trackInfoTitle != null && trackInfoTitle
                                        .length() > 0) ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // move scrollview to current position after creating description text
                            infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (infoScrollView != null) {
                                // The post waits until the new text has been laid out, so scrollTo
                                // can reach the saved offset rather than being limited by the old
                                // content height.
                                infoScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        infoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_GET_TRACK_INFO:
                // Starts the track info fetch each time the progress dialog is prepared. Live
                // streams use RemoteInfoTask and other URLs HtmlInfoTask, both reporting back
                // through showTrackInfo; asset files use AssetInfoTask, whose tags Audio58060AssetInfoCallback
                // shows.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.playerType.isLiveStream()) {

                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;

                            RemoteInfoTask task = new RemoteInfoTask(new Audio58060RemoteInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // url is the same as the last one that failed,
                            // so just show the empty info page again
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // Used by HtmlInfoTask: the end of the task removes the progress dialog
                        // and a result goes to showTrackInfo.
                        ProgressCallback listener = new ProgressCallback() {
                            @Override
                            public final void onProgressStart(
                                    ProgressTask source) {
                            }

                            @Override
                            public final void onProgressStop(
                                    ProgressTask source) {
                                removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                            }

                            @Override
                            public final void onResult(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Audio58060AssetInfoCallback(this, item));
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio58060";

                                // Asset paths are relative to the playlist folder when there is
                                // one. For example, folder "audio" and url "a.mp3" open
                                // "audio/a.mp3". A lookup restored before the list has loaded
                                // takes the folder the list's id gives.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // A missing or unopenable asset throws IOException; the catch then
                                // clears the lookup and posts Audio58060OwnInfoRunnable instead.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio58060OwnInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, an error toast runnable is posted.
                    handler.post(new Audio58060ErrorToastRunnable(this));
                }
                break;
        }
    }

    /**
     * Promotes share to an always-visible action when showShareAction is set, and removes it
     * otherwise. The refresh item is kept only while needRefreshAction holds, and an animation
     * requested before the menu existed starts now. The base class overload receives the inflater,
     * with false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean startProgress = startProgressWhenReady;
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text prefers the service's current title and adds the URI when the item shows URLs;
     * without a loaded track it formats the playlist's current item, and with neither it names the
     * app. The shuffle items leave handled false, so the base class also sees them, while share,
     * stop, goto and refresh report handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sendIntent;
        Playlist.PlaybackOrder playbackOrder;
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share:
                String trackString = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUrl()) {
                        if (trackString.length() > 0) {
                            trackString += " ";
                        }
                        trackString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackString = formatTrackLabel(playlist.getCurrentItem());
                }
                if (trackString.length() == 0) {
                    trackString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackString);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:

                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(playbackOrder, null);
                break;
            case R.id.shuffle_mode_off:
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(playbackOrder, null);
                break;
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // This item shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position first, so the list shown after the expand can
            // return to it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                // for analytics, consider a refresh a user action
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the name
     * with commit, and shows prompt when it is non-empty; menu choices pass null, so only the
     * indicator taps show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        // save repeat mode preference so audio activity will default
        // to the same setting when restarted
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF_NAME, repeat.name());
                prefsEditor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * The activity's list is reshuffled on every choice of SHUFFLE, even when already shuffled;
     * the service's list gets the new order and is reshuffled only when its items differ from
     * ours. The choice is stored and, when displayText is non-empty, shown.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playlistPlaybackOrder, String displayText) {
        if (playlist != null) {
            playlist.playbackOrder = playlistPlaybackOrder;
            if (playlistPlaybackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist tempPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (tempPlaylist != null) {
            // also update the mode of the service's playlist,
            // but only reshuffle it if it differs from ours
            tempPlaylist.playbackOrder = playlistPlaybackOrder;
            if (playlistPlaybackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                boolean content = playlist != null ? tempPlaylist.hasSameItems(playlist) : false;

                if (!content) {
                    tempPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistPlaybackOrder);
        // save shuffle mode preference so audio activity will default
        // to the same setting when restarted
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF_NAME,
                        playlistPlaybackOrder.name());
                prefsEditor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Reuses one Toast created on first use; null or empty prompts show nothing.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(prompt);
                this.statusToast.show();
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the current shuffle and
     * repeat modes; a repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem actionItem;

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                // update shuffle item
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                actionItem = submenu.findItem(
                        playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                // update repeat item
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                actionItem = submenu.findItem(id);
                if (actionItem != null) {
                    actionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies player broadcasts to the controls, ignoring all of them while the service plays
     * another playlist or none. State changes update the buttons, title, blink and position, then
     * start a cache sync and redraw the list; position, now-playing text and error broadcasts each
     * update their own view.
     */
    public class AudioServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int position;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev452380.app449667.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);

                // The state travels as the name of an AudioService.PlaybackState constant and is
                // turned back with valueOf.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing shows the new track's title, the pause button and a zero position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full redraw, which also restarts the once-a-second refresh.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused is the only state that starts the blink. Every other state stops it
                    // through resetBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Each state change starts a new sync pass, so cache rows pick up the new player
                // state.
                syncCache();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // instead of finding the new row, just refresh the whole list
                // in order to update the "currently playing" icon
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED".equals(action)) {
                // The reported position moves the bar and elapsed time; it is ignored while the
                // bar is not present.
                if (seekBar != null) {
                    position = intent.getIntExtra(
                            "com.mivorio.dev452380.app449667.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat
                            .format(position));
                }
            } else if ("com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text shows no_track; a non-empty text while the player is stopped and a
                // real title is shown blanks the title instead.
                String text = intent
                        .getStringExtra("com.mivorio.dev452380.app449667.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app449667.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app449667.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * White means no colour was given: the primary tint then comes from the theme's toolbar_theme
     * when that attribute resolves, and otherwise the previous primary tint is kept. The secondary
     * tint is derived from that theme and the primary tint, or equals the primary without a theme.
     * Play, pause, previous, next, title and times take the primary tint and the shuffle and
     * repeat indicators the secondary, until the indicator methods tint them again.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            // set primary and secondary colors from theme's toolbar_theme attribute
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveStyle(this, toolbarThemeId));
                primaryColorValue = swatchColor;
            }
        } else {
            primaryColorValue = swatchColor;
        }
        secondaryColorValue = primaryColorValue;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColorValue = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveStyle(this, toolbarThemeId), primaryColorValue);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColorValue);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColorValue);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColorValue,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColorValue,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColorValue);
        }
    }

    /**
     * A swatch other than white becomes the player bar background; the default text colour then
     * drives the tints through applyToolbarColors, where white again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor,
                                        int defaultTextColor) {
        if (toolbarSwatchColor != Color.WHITE) {
            swatchColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(defaultTextColor);
    }

    /**
     * Row from the AutoPlayTrack extra, -1 when none; it is run once by onServiceConnected or
     * refreshPlaylistView and then reset.
     */
    private int autoPlayTrackIndex = -1;
}
