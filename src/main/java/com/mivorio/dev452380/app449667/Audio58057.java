/*
 * An Android screen that shows a list of audio tracks, drives a bound playback service and a bound
 * download-cache service, and hosts the player controls: play and pause, previous and next, a seek
 * bar, and shuffle and repeat toggles. onCreate either builds the list straight from resource
 * arrays or asks a playlist-manager service to load or expand it. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver stores in listPlaylist and hands to the player.
 * onStart binds both services and registers three receivers, and onStop releases them, so service
 * references and receivers are live only between those calls. Player state reaches the screen
 * through AudioServiceReceiver and a one-second progress loop. Shuffle and repeat modes are kept
 * in shared preferences and read back on each query.
 */
package com.mivorio.dev452380.app449667;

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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio58057 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();
    /**
     * Stays -1 until onCreate resolves it through AppInfo. Share actions use it to look up the app
     * name when there is no track text to send.
     */
    int appId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Carries the ringtone kind across the permission prompts: 1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context-menu groups and the permission request codes. -1
     * means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * The list index of the row whose sound is waiting to be set. It is read by
     * onRequestPermissionsResult and onActivityResult and is reset to -1 together with
     * pendingType.
     */
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused after that, so the text of a visible toast is
     * replaced instead of a new toast being queued.
     */
    private Toast toast = null;
    /**
     * Tints the play, pause, previous and next buttons, the time and title text, and the
     * indicators for active shuffle and repeat. applyColors replaces this starting value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyColors sets it to the toolbar theme's
     * secondary color, with accentColor as the fallback.
     */
    private int iconColor = -536870913;
    /**
     * Last background swatch from onToolbarSwatchReady. It is applied to the music controls strip.
     */
    private int toolbarColor;
    /**
     * Set by playerConnection when the service connects, and set to null in onDestroy. A
     * disconnect or onStop leaves it as it was, so most uses test it for null instead of relying
     * on serviceBound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until a disconnect or onStop. playTrack reads it to decide
     * whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. It keeps onStart and playTrack from
     * binding twice, and it makes onStop unbind a connection that never reported connected.
     */
    private boolean bindPending = false;
    /**
     * Non-null only while registered with localBroadcastManager, from onStart until onStop. The
     * null check in onStart keeps the receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered and released on the same onStart and onStop schedule as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags start true and nothing in this class changes them. Each one gates the matching
     * context-menu entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the toolbar with its own icon. When false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareInToolbar = true;
    /**
     * Receives the load, expand, save and error broadcasts from the playlist manager. Registered
     * in onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable reports true for this screen's track arrays. It decides
     * whether onCreate loads through the manager, whether onStop saves the list, and whether
     * onRestart syncs with the manager again. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0 and then clears the
     * flag. autoPlayTrack takes precedence over it.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the menu is built, and it stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null. onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable lists and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. Its OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only while it is set, and onCreate uses it to
     * load the list with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After a connection it can be the very object the service
     * holds, so index and state changes made through either reference are seen by both.
     */
    private Playlist listPlaylist;
    private CacheRequest cacheRequest;
    /**
     * The cache service found through cacheConnection. Rows and CacheSyncTask check it for null
     * before use.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The most recent sync task started by syncCache. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Looked up again by refreshPlayerUi each time, and set to null in onStop. Handlers must check
     * it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The text last passed to setTrackTitle, whether or not a view was there to show it. Other
     * code compares it with the no_track string, and it is saved and restored across recreation.
     */
    private String statusText;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The blink phase. When it is true, the next Blinker tick shows the elapsed time, and each
     * tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread. Work that
     * must touch views after a background task is posted here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * A row index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * The first service connection or list refresh that can act on it consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the playback service connects. It adopts the service, brings the UI up to date,
     * reconciles the service's playlist with the one on screen, and then starts any auto-play that
     * was requested.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can return null. Every later use in this method checks audioService
            // for null first.
            Audio58057.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio58057.this.serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // reflect whatever the service was already playing.
            Audio58057.this.refreshPlayerUi();
            // A service that is paused on this screen's list makes the elapsed time blink again
            // right away, as the Paused broadcast would.
            if (Audio58057.this.audioService != null && Audio58057.this.isPlayingPlaylist() && Audio58057.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio58057.this.blinker != null) {
                    Audio58057.this.blinker.start();
                }
            }
            if (Audio58057.this.listPlaylist != null && Audio58057.this.audioService != null) {
                Playlist servicePlaylist = Audio58057.this.audioService.getPlaylist();
                // A service with no list, or an empty one, gets this screen's list without
                // starting playback. startIndex 0 and setStartPlaying(false) leave it idle until
                // the user acts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio58057.this.audioService.setPlaylist(Audio58057.this.listPlaylist);
                    Audio58057.this.audioService.startIndex = 0;
                    Audio58057.this.audioService.setStartPlaying(false);
                } else if (Audio58057.this.listPlaylist.isSamePlaylist(servicePlaylist)) {
                    Audio58057.this.listPlaylist = servicePlaylist;
                    Audio58057.this.audioService.startIndex = 0;
                    Audio58057.this.audioService.setStartPlaying(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio58057.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index wins over playFirstOnConnect. Both are cleared after
                // use, so a later reconnect does not restart playback. Example: autoPlayTrack 4
                // plays row 4 and resets to -1.
                if (Audio58057.this.autoPlayTrack >= 0) {
                    Audio58057.this.playTrack(Audio58057.this.autoPlayTrack);
                    Audio58057.this.autoPlayTrack = -1;
                    Audio58057.this.playFirstOnConnect = false;
                } else if (Audio58057.this.playFirstOnConnect) {
                    Audio58057.this.playTrack(0);
                    Audio58057.this.playFirstOnConnect = false;
                }
            }
            // The icons are refreshed from the persisted modes, which getShuffleMode and
            // getRepeatMode read before looking at the service.
            Audio58057.this.updateShuffleIcon(Audio58057.this.getShuffleMode());
            Audio58057.this.updateRepeatIcon(Audio58057.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            Audio58057.this.serviceBound = false;
        }
    };
    /**
     * Runs when the cache service connects. It selects and preloads the cache files, starts a row
     * sync, and hands the service to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio58057.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio58057.this.cacheBound = true;
            // switchCache runs before preload, so the preloaded data goes into the cache that is
            // now active.
            Audio58057.this.cacheService.switchCache("audio_cache.dat");
            Audio58057.this.cacheService.preload("Audio58057_cache.dat");
            // Starts a background pass that reconciles each row's download and playback status
            // with the cache.
            Audio58057.this.syncCache();
            // The adapter may not exist yet while the playlist is still loading. In that case
            // refreshList passes cacheService when it creates the adapter.
            if (Audio58057.this.recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) Audio58057.this.recyclerView.getAdapter()).setCacheService(Audio58057.this.cacheService);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The pending cache request is dropped with the connection. cacheService itself keeps
            // its last value.
            Audio58057.this.cacheBound = false;
            Audio58057.this.cacheRequest = null;
        }
    };
    /**
     * Toggles the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE keeps its
     * layout space, so the other controls don't shift while it blinks.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time label has been looked up do nothing.
            if (Audio58057.this.currentTimeView != null) {
                if (Audio58057.this.blinkOn) {
                    Audio58057.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio58057.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio58057.this.blinkOn = !Audio58057.this.blinkOn;
            }
        }
    });
    /**
     * The one-second progress loop. Each run copies the service position into the seek bar and the
     * elapsed-time label, then schedules itself again through the seek bar while the service is
     * still playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio58057.this.audioService != null && Audio58057.this.seekBar != null) {
                int position = Audio58057.this.audioService.getPosition();
                // A position of -1 means the service has none. The label then shows 0:00 instead
                // of a formatted time.
                if (position != -1) {
                    Audio58057.this.seekBar.setProgress(position);
                    Audio58057.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    Audio58057.this.seekBar.setProgress(position);
                    Audio58057.this.setCurrentTime("0:00");
                }
                // Rescheduling happens only while playing, so pausing or stopping ends the loop.
                // refreshPlayerUi starts it again when playback is running.
                if (Audio58057.this.audioService.isPlaying()) {
                    Audio58057.this.seekBar.postDelayed(Audio58057.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text for an item as "title (album, artist, year)", leaving out the empty
     * parts, and appends the uri when the item asks for it. Example: title "Song", no album,
     * artist "Ann", year "1999" gives "Song (Ann, 1999)". An item with no title falls back to its
     * uri, and a null item gives "". The text is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year has
                // text, so a bare title never ends with "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The last step before a ringtone is set: it checks the storage-write permission. When the
     * permission is held, the sound is set at once and the pending values are cleared. Otherwise a
     * rationale dialog or the system prompt is shown, and onRequestPermissionsResult finishes the
     * job with pendingItemId.
     */
    private void setRingtoneWithPermission(int type, int idx) {
        this.pendingType = type;
        this.pendingItemId = idx;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Maps the menu group number to the RingtoneManager type. A type outside 1 to 3 sets
            // nothing, but still clears the pending values.
            switch (type) {
                case 1:
                    setRingtone(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(idx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingItemId = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Any other result, or a cancel, drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio58057.this.pendingType = -1;
                            Audio58057.this.pendingItemId = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending type, so onRequestPermissionsResult
                            // knows which kind of sound to set when the answer arrives.
                            ActivityCompat.requestPermissions(Audio58057.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio58057.this.pendingType);
                            return;
                        default:
                            Audio58057.this.pendingType = -1;
                            Audio58057.this.pendingItemId = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio58057.this.pendingType = -1;
                    Audio58057.this.pendingItemId = -1;
                }
            });
        } else {
            // With no rationale needed, the system prompt is shown directly. The pending values
            // stay set until the result callback clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file. maxAgeMillis is the
     * oldest saved copy the caller will accept: 0 from onCreate while track info is pending, and
     * 86400000 (24 hours) elsewhere. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.action.LOAD", null, this, Audio58057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58057_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState saves it,
     * onPrepareDialog restores it, and showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. onPrepareDialog hides each section whose
     * string is empty, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is non-null only while a lookup is pending, and
     * it is saved as "GettingTrackInfo" so that a recreated screen can resume the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task that is running. The progress dialog's cancel handler and onDestroy cancel
     * it, and showTrackInfo clears it once a result is shown.
     */
    ProgressTask infoTask;
    /**
     * Holds the URI of the last live stream whose metadata came back empty. isNewUrl returns
     * false for it, which skips a repeat fetch. It is kept across recreation under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Turns a lookup result into the dialog fields. With a non-empty result, the description
     * follows the title after a blank line, and the listener statistics become one line each.
     * Example: title "Radio" with description "Jazz" gives "Radio", two line separators, then
     * "Jazz". Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastStats;
        // The result is compared by reference with LoadResult.empty(). The null result and that
        // shared empty result both take the title-only branch.
        if (result != null && result != LoadResult.empty()) {
            String line = System.getProperty("line.separator");
            this.trackInfoTitle = result.getDescription().length() > 0 ? item.title + line + line + result.getDescription() : item.title;
            shoutcastStats = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + line
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + line
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastStats = "";
        }
        this.trackInfoShoutcast = shoutcastStats;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called with the result of a lookup. The task and the pending item are cleared at once, so a
     * save made after this point does not restart the lookup. The dialog work is posted to the
     * main-thread handler, which closes the progress dialog (3) and then shows the filled info
     * dialog (2).
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio58057.this.removeDialog(3);
                    Audio58057.this.setTrackInfo(item, result);
                    Audio58057.this.trackInfoScrollY = 0;
                    Audio58057.this.showingTrackInfo = true;
                    // showDialog reuses a dialog 2 that already exists. onPrepareDialog runs
                    // before each showing and refills it from the fields just set.
                    Audio58057.this.showDialog(2);
                    Audio58057.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Drops the info dialog (2) built for an earlier track, so the next showDialog(2) builds it
     * afresh from the trackInfo fields.
     */
    static void refreshDisplay(Audio58057 activity) {
        activity.removeDialog(2);
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces listPlaylist,
     * keeps the user's shuffle and repeat modes, and is passed to the service and the list view. A
     * failed load triggers an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = true;
            if ("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist becomes false when there is no service, or when the service holds a
                // non-null list other than the one on screen. It is decided before listPlaylist is
                // replaced.
                if (Audio58057.this.audioService == null
                        || Audio58057.this.audioService.getPlaylist() != null && !Audio58057.this.audioService.getPlaylist().isSamePlaylist(Audio58057.this.listPlaylist)) {
                    samePlaylist = false;
                }
                // The modes are read before the new list replaces listPlaylist. They are then
                // copied onto that list, so the modes stored in the loaded file do not override
                // the user's choice.
                Playlist.RepeatMode repeatMode = Audio58057.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio58057.this.getShuffleMode();
                Playlist playlist = Audio58057_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio58057.this.listPlaylist = playlist;
                    Audio58057.this.listPlaylist.repeatMode = repeatMode;
                    Audio58057.this.listPlaylist.playbackOrder = shuffleMode;
                    // Hands the new list to the service while keeping the service's current track
                    // when it appears in the new list.
                    Audio58057.this.applyPlaylistToService(Audio58057.this.listPlaylist);
                    Audio58057.this.refreshList();
                    Audio58057.this.updateShuffleIcon(Audio58057.this.getShuffleMode());
                    Audio58057.this.updateRepeatIcon(Audio58057.this.getRepeatMode());
                    // The freshly loaded list, now carrying the user's modes, is written back
                    // through the manager.
                    Audio58057.this.savePlaylistToFile();
                    if (samePlaylist) {
                        Audio58057.this.audioService.setPlaylist(Audio58057.this.listPlaylist);
                        Audio58057.this.audioService.startIndex = 0;
                    }
                    Audio58057.this.refreshPlayerUi();
                    if (Audio58057.this.audioService != null && Audio58057.this.isPlayingPlaylist() && Audio58057.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio58057.this.blinker != null) {
                            Audio58057.this.blinker.start();
                        }
                    }
                }
                return;
            }
            // When no saved list can be loaded, the list is rebuilt from the resource arrays
            // through an expansion, which shows the refresh spinner.
            if ("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio58057.this.expandPlaylist();
                return;
            }
            // The expansion result is handled like a load, except that there is no save here,
            // because expandPlaylist asks the manager to save after expanding. The spinner stops
            // even when no playlist came back.
            if ("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio58057.this.audioService == null
                        || Audio58057.this.audioService.getPlaylist() != null && !Audio58057.this.audioService.getPlaylist().isSamePlaylist(Audio58057.this.listPlaylist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio58057.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio58057.this.getShuffleMode();
                Playlist playlist = Audio58057_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio58057.this.listPlaylist = playlist;
                    Audio58057.this.listPlaylist.repeatMode = repeatMode;
                    Audio58057.this.listPlaylist.playbackOrder = shuffleMode;
                    Audio58057.this.applyPlaylistToService(Audio58057.this.listPlaylist);
                    Audio58057.this.refreshList();
                    Audio58057.this.updateShuffleIcon(Audio58057.this.getShuffleMode());
                    Audio58057.this.updateRepeatIcon(Audio58057.this.getRepeatMode());
                    if (samePlaylist) {
                        Audio58057.this.audioService.setPlaylist(Audio58057.this.listPlaylist);
                        Audio58057.this.audioService.startIndex = 0;
                    }
                }
                Audio58057.this.stopRefreshAnimation();
                return;
            }
            // The only other action acted on is ERROR. Its STATUS extra is parsed with
            // PlaylistStatus.valueOf, which throws on a name that is not in the enum. Only
            // ERROR_EXPANDING has an effect, which is to stop the spinner.
            if (!"com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio58057.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app449667.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts: state changes, position ticks, now-playing text
     * and errors. Every broadcast is ignored while the service is not playing this screen's list,
     * so another list's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio58057.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed with valueOf, so a missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing refreshes the whole player area and shows the pause button.
                    // resetBlink brings the elapsed time back to steady if it was blinking.
                    case Playing:
                        Audio58057.this.refreshPlayerUi();
                        Audio58057.this.updatePlayPauseButtons(true);
                        Audio58057.this.resetBlink();
                        break;
                    // Preparing shows the service's title for the new track and resets the seek
                    // bar and elapsed time to the start.
                    case Preparing:
                        if (Audio58057.this.audioService != null) {
                            Audio58057.this.setTrackTitle(Audio58057.this.audioService.getTrackTitle());
                        }
                        Audio58057.this.updatePlayPauseButtons(true);
                        Audio58057.this.resetBlink();
                        if (Audio58057.this.seekBar != null) {
                            Audio58057.this.seekBar.setProgress(0);
                        }
                        Audio58057.this.setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        Audio58057.this.updatePlayPauseButtons(false);
                        if (Audio58057.this.blinker != null) {
                            Audio58057.this.blinker.start();
                        }
                        break;
                    // The seek bar is looked up again, because onStop clears the reference and
                    // broadcasts can arrive before refreshPlayerUi runs.
                    case Stopped:
                        if (Audio58057.this.seekBar == null) {
                            Audio58057.this.seekBar = (SeekBar) Audio58057.this.findViewById(R.id.seekbar);
                        }
                        if (Audio58057.this.seekBar != null) {
                            Audio58057.this.seekBar.setProgress(0);
                        }
                        Audio58057.this.setCurrentTime("0:00");
                        Audio58057.this.updatePlayPauseButtons(false);
                        Audio58057.this.resetBlink();
                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (Audio58057.this.statusText != null && !Audio58057.this.statusText.equals(Audio58057.this.getString(R.string.no_track))) {
                            Audio58057.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change, the cache status of the rows is synced again and every
                // row is redrawn, so the playing and paused markers follow the service.
                Audio58057.this.syncCache();
                RecyclerView.Adapter adapter = Audio58057.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio58057.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app449667.extra.SEEK_POSITION", 0);
                    Audio58057.this.seekBar.setProgress(position);
                    Audio58057.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = Audio58057.this.getString(R.string.no_track);
                } else if (Audio58057.this.audioService != null && Audio58057.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio58057.this.statusText != null && !Audio58057.this.statusText.equals(Audio58057.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio58057.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app449667.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio58057.this.setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Passes a playlist to the service, carrying over the track the service is on. When the
     * service has no list, the new one is set as is. When the service holds a different playlist,
     * nothing changes.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // An index is worked out only when the service's list differs from listPlaylist.
                // An equal list skips straight to copying the playback state.
                if (!servicePlaylist.isEqualTo(this.listPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: the service index is -1 and the current
                    // item sits at row 5 of the new list, so row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equalItems(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that cannot be used, for example -1 when the item is missing,
                    // leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows draw the right playing
                // or paused marker.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Sets the playback order on both the screen's list and the service's list, shuffling where
     * needed. The mode is persisted under PLAYLIST_MODE, and the given text is shown as a toast.
     * Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toast) {
        Playlist servicePlaylist;
        if (this.listPlaylist != null) {
            this.listPlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                this.listPlaylist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            // The service's list is shuffled on its own only when it does not hold the same items
            // as listPlaylist, which was shuffled just above.
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (this.listPlaylist == null || !servicePlaylist.hasSameItems(this.listPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // mode.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode restore the plain shuffle icon with iconColor. SHUFFLE keeps
     * the current drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the list, updates the icon, and persists the mode
     * under REPEAT_MODE with a synchronous commit. The toast is optional, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.listPlaylist != null) {
            this.listPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted with iconColor, through the shared
     * call after the switch. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon,
     * both tinted with accentColor. Both return before that shared call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            indicatorRepeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument:
     * BUTTON_POSITIVE for OK, BUTTON_NEGATIVE for Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. GONE frees the hidden button's slot. A playing
     * state is shown only when the service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (!playing || !isPlayingPlaylist()) {
            playing = false;
        }
        // Both buttons are looked up lazily, because they belong to the stub layout that onCreate
        // inflates.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name. This touches the disk, and CacheSyncTask calls it off
     * the main thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only a non-null value different from lastFailedUrl counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * From API 23, setting a system sound needs the "modify system settings" access, which the
     * user grants on a system screen. OK opens that screen for this package with request code 50,
     * and onActivityResult continues from there using the pending values. Cancel or dismissal
     * clears them.
     */
    private void requestWriteSettings(int type, int idx) {
        this.pendingType = type;
        this.pendingItemId = idx;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio58057.this.pendingType = -1;
                        Audio58057.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app449667"));
                        Audio58057.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio58057.this.pendingType = -1;
                        Audio58057.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio58057.this.pendingType = -1;
                Audio58057.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Reconciles each row of listPlaylist with the cache service in the background. It corrects
     * stale download flags, starts queued downloads, and gives the service's current track its
     * playing, streaming or paused status. It reads the activity's fields from the worker thread
     * and returns whether any status changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio58057 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.activity.listPlaylist != null && this.activity.cacheService != null) {
                // Both settings are read once per run and then apply to every row.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                if (this.activity.audioService != null) {
                    // Playback statuses are assigned only when the service holds this same
                    // playlist. Otherwise currentItem is AudioItem.empty() instead of the
                    // service's item.
                    boolean samePlaylist = this.activity.listPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.listPlaylist.size();
                    // The loop checks isCancelled before each row, so onStop's cancel stops the
                    // pass between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.listPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean audioCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(url);
                                // An item flagged as downloaded loses the flag when caching is off
                                // or its file is gone.
                                if (item.downloaded) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setComplete(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = item.state;
                                // With auto-download on, a queued item is fetched now if it can be
                                // downloaded and is not a live stream.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !audioCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. Any
                            // other state leaves the status as it is.
                            if (samePlaylist && audioCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.listPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.listPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    if (cachingEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setComplete(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setComplete(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only for a pass that was not cancelled and that changed
            // something.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs a CacheSyncTask for the rows; onStop cancels the last one.
     */
    private void syncCache() {
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * One Toast is reused, so quick repeats replace the text instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the control colors and applies them. A textColor of -1 takes the primary color of the
     * toolbar theme, and any other value is used as given. When the value is -1 and no toolbar
     * theme is set, accentColor keeps its previous value.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, theme));
                this.accentColor = textColor;
            }
        } else {
            this.accentColor = textColor;
        }
        // c is the accent used below for the buttons and text. The shuffle and repeat indicators
        // get iconColor instead.
        int c = this.accentColor;
        this.iconColor = c;
        int theme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            // The theme's secondary color, with the accent passed in as the second argument.
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, theme2), c);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(c);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(c);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(c);
        }
    }

    /**
     * Checks the preconditions in order before handing the job to SetRingtoneService: external
     * storage mounted, a list loaded, a valid index, not a live stream, and, for TYPE_RINGTONE
     * only, a phone radio. Each failed check shows a long toast instead.
     */
    private void setRingtone(int itemId, int type) {
        if (isStorageMounted()) {
            if (this.listPlaylist != null) {
                AudioItem item = this.listPlaylist.isValidIndex(itemId) ? this.listPlaylist.getItem(itemId) : null;
                if (item != null) {
                    if (item.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the list's folder and the RingtoneManager
                        // type. It does the copying and reports back through RINGTONE_SET or
                        // ERROR.
                        intent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_FOLDER", this.listPlaylist.folder);
                        intent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use. Without a view the text is dropped.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a row playing. The row becomes current in listPlaylist, the list is handed to the
     * service, and a play intent with TRACK_INDEX is sent. Nothing is sent when there is no
     * adapter, no item at the index, or no service.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (this.listPlaylist != null) {
            this.listPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.listPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPlaying(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // When not yet bound, the UI refresh waits for onServiceConnected.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Every caller passes TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
     * statusText is recorded even when there is no view to show it, because later checks and
     * onSaveInstanceState rely on it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A playlist built with the
     * current shuffle and repeat modes is set as the manager's current playlist before the EXPAND
     * request starts, and the manager is asked to save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58057_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio58057/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio58057_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58057_track_files);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58057_track_titles);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58057_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58057_track_types);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58057_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts listPlaylist on screen. The adapter is created on the first call, with the cache
     * service if one is bound, and later calls swap in the list. The saved scroll position is then
     * restored, and any pending auto-play runs if the service allows it.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.listPlaylist, R.layout.audio_list_row_audio58057));
                ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.cacheService);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.listPlaylist);
                }
            }
            restoreListPosition();
            if (this.listPlaylist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean serviceChanged = !this.listPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist. A track already playing, or one paused on this list, is not
                    // interrupted. autoPlayTrack is cleared either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && serviceChanged)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.playFirstOnConnect) {
                    boolean serviceChanged2 = !this.listPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && serviceChanged2)) {
                        playTrack(0);
                    }
                } else {
                    // With neither auto-play request pending, the method ends here.
                    return;
                }
                this.playFirstOnConnect = false;
            }
        }
    }

    /**
     * The private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * the activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app449667.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The persisted mode wins. The fallbacks to the list, then the service, then OFF apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeat();
        if (mode == null) {
            if (this.listPlaylist != null) {
                mode = this.listPlaylist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = loadSavedShuffle();
        if (mode == null) {
            if (this.listPlaylist != null) {
                mode = this.listPlaylist.playbackOrder;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeat() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default OFF applies when nothing has been saved, so this returns null only
            // without prefs. valueOf throws if the stored name is not a RepeatMode.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.PlaybackOrder loadSavedShuffle() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default SEQUENTIAL applies when nothing has been saved. valueOf throws for a
            // stored name outside PlaybackOrder.
            return Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row index saveListPosition stored under "listIndex", or to row 0 when nothing
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (the call returns
     * -1), together with the list's playback state and current track. It is called from onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.listPlaylist != null) {
                        editor.putString("playerState", this.listPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.listPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the list is missing. Otherwise it is true when the service's
     * list is the same playlist as the one on screen.
     */
    private boolean isPlayingPlaylist() {
        boolean samePlaylist = false;
        if (this.audioService != null && this.listPlaylist != null) {
            samePlaylist = this.listPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return samePlaylist;
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtones are copied to external storage, which must be mounted read-write.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item yet, the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the spinner if the item exists, and always drops any request still pending.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The controls
     * are active only while the service plays this list. Otherwise everything resets to zero and
     * no_track. Nothing happens when the seek bar is not in the layout.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean enabled = false;
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                enabled = true;
            }
            this.seekBar.setEnabled(enabled);
            if (enabled) {
                // With a track loaded, the seek bar spans the track's duration. The title is taken
                // from the service only when there is no view, no text, or only the no_track text,
                // so a title set by a broadcast is kept.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the one-second progress loop if playback is running.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. A drag by the user seeks the
                // service only while it still plays this list, and the elapsed-time label follows
                // the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio58057.this.audioService != null) {
                            if (Audio58057.this.isPlayingPlaylist()) {
                                Audio58057.this.audioService.seekTo(progress);
                            }
                            Audio58057.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // The rows are redrawn so that no row still shows a playing marker.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is set as the manager's current playlist before the SAVE request starts, and the
     * manager writes it to the playlist file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.action.SAVE", null, this, Audio58057_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58057_playlist.json");
        Audio58057_PlaylistManager.setCurrentPlaylist(this.listPlaylist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the elapsed time visible. It does nothing until the label has been
     * looked up.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other tap plays that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for a row. The group id picks the action, and the item id carries the row
     * position for onContextItemSelected. The info entry appears only for an existing item, and
     * the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.listPlaylist != null && this.listPlaylist.isValidIndex(position)) {
            AudioItem item = this.listPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58057_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the "material" parent can be reached, as reported by the shared lookup.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. When access was
     * granted and a request is still pending, the flow continues to the storage-permission step.
     * Otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 50) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (canWriteSettings()) {
            if (!(this.pendingType == -1 || this.pendingItemId == -1)) {
                setRingtoneWithPermission(this.pendingType, this.pendingItemId);
            }
        } else {
            this.pendingType = -1;
            this.pendingItemId = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Previous and next go through the service when it plays this
     * list. Otherwise they only move the list's current index and redraw the rows. Shuffle
     * toggles, and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the list to the service first, so the TRACK_INDEX sent next
                    // refers to this list. The index is the list's current one, or 0 when there is
                    // no list.
                    this.audioService.setPlaylist(this.listPlaylist);
                    this.audioService.startIndex = 0;
                    Intent intent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.listPlaylist != null) {
                        index = this.listPlaylist.getCurrentIndex();
                    }
                    intent2.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", index);
                    intent2.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                    startService(intent2);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.listPlaylist != null) {
                    this.listPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.listPlaylist != null) {
                    this.listPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns shuffle off.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and shows a
                // toast naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs the row action for the group id of the selected item. The item id is the row position,
     * and -1 goes to the superclass. Every handled group returns true, even when its preconditions
     * fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Group 6 records the item and shows the progress dialog (3). onPrepareDialog then
                // starts the matching info lookup.
                case 6:
                    if (this.listPlaylist != null) {
                        AudioItem infoItem = this.listPlaylist.getItem(position);
                        if (infoItem != null) {
                            this.trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // The groups for setting a sound first make sure system settings can be written,
                // and only then check the storage permission.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, position);
                        } else {
                            setRingtoneWithPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, position);
                        } else {
                            setRingtoneWithPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, position);
                        } else {
                            setRingtoneWithPermission(3, position);
                        }
                    }
                    break;
                // Share sends the item's now-playing text as plain text. It falls back to
                // "listening to" plus the app name when the text is empty.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.listPlaylist != null) {
                            AudioItem audioItem = this.listPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads the item and then plays it. The play intent, and an intent that
                // reloads the playlist file, are wrapped in PendingIntents that the cache service
                // fires when the download is done. Live streams and items that cannot be
                // downloaded are skipped.
                case 11: {
                    if (this.listPlaylist != null) {
                        AudioItem audioItem = this.listPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Otherwise PendingIntents built from equal intents with the same code
                            // would be matched to a single one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.listPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev452380.app449667.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_MANAGER_PREFIX", Audio58057_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev452380.app449667.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio58057_PlaylistManager.createLoadIntent(this, "Audio58057_playlist.json");
                            playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without auto-play, and with the same skip rules as group 11.
                case 12: {
                    if (this.listPlaylist != null) {
                        AudioItem audioItem = this.listPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.listPlaylist != null && this.cacheService != null) {
                        AudioItem audioItem = this.listPlaylist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row, like a tap.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // playlist. startIndex and setStartPlaying are reset before the intent is sent.
                case 16:
                    if (this.audioService != null && this.listPlaylist != null && this.listPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.listPlaylist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPlaying(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.listPlaylist != null && this.listPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.listPlaylist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPlaying(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.listPlaylist != null) {
                        boolean mediaServiceChanged = false;
                        // Restart on the current track seeks to 0 and resets the stored progress.
                        // On another row only the stored progress is reset, which needs the cache
                        // service.
                        if (this.listPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.listPlaylist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setStartPlaying(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.listPlaylist.getTrackKey(position), 0);
                            }
                            mediaServiceChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.listPlaylist.getTrackKey(position), 0);
                            mediaServiceChanged = true;
                        }
                        if (mediaServiceChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: {
                    if (this.listPlaylist != null) {
                        AudioItem audioItem = this.listPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev452380.app449667.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen. It inflates the controls, wires the buttons, restores the saved dialog
     * and title state, and reads the auto-play extra. It then either waits for a load already
     * running in the playlist manager, starts a load, or builds the list directly from resources
     * when it cannot be expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58057_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The controls layout fills the stub. If inflation gives nothing, the stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets content changes skip re-measuring the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean haveTrackInfoItem = false;
        if (this.appId == -1) {
            this.appId = AppInfo.getAppId(this);
        }
        // Restoring state brings back the info-dialog fields, the pending lookup item, the title
        // and the spinner flags. A restored lookup item is resumed when onPrepareDialog runs for
        // dialog 3.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                haveTrackInfoItem = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        // While the manager is already loading or expanding, no new request is made, and its
        // broadcast will deliver the list. Only a fresh start sets the expandable flags, since a
        // recreation restored them above. The spinner shows for an expansion.
        if (Audio58057_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean onlineTracks = Playlist.isExpandable(this, R.array.Audio58057_track_types, R.array.Audio58057_track_files);
                this.playlistExpandable = onlineTracks;
                this.needRefreshAction = onlineTracks;
            }
            if (Audio58057_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio58057_track_types, R.array.Audio58057_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A lookup pending or shown before recreation asks for a
                // max age of 0 instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || haveTrackInfoItem) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built right away from the four resource arrays
                // with the current modes, and shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio58057/playlist_2";
                Playlist.PlaylistExpander builder2 = builder.withResources(this, R.array.Audio58057_track_files, R.array.Audio58057_track_titles, R.array.Audio58057_track_descriptions, R.array.Audio58057_track_types);
                builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder2.playbackOrder = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.className = getClass().getName();
                this.listPlaylist = builder2.build();
                refreshList();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyColors derive the colors from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyColors(-1);
    }

    /**
     * Managed dialogs: each is built once per id until removeDialog, and onPrepareDialog runs
     * before every showing. Id 2 is the info view, and both OK and cancel clear showingTrackInfo.
     * Id 3 is an indeterminate progress dialog for the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio58057.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio58057.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and forgets the item, so
                // a recreation does not resume it. Removing the dialog makes the next
                // showDialog(3) build it again.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio58057.this.infoTask != null) {
                            Audio58057.this.infoTask.cancel(true);
                            Audio58057.this.infoTask = null;
                            Audio58057.this.trackInfoItem = null;
                            Audio58057.this.removeDialog(3);
                        }
                    }
                });
                return dialog2;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. A spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInToolbar set, the share item always shows in the toolbar with its own icon.
        // Otherwise it is removed from the menu.
        if (this.shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled with interruption, and the item is dropped, so a lookup that
     * finishes late has nothing to show.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and rebuilds the list. The repeat
     * items need a loaded list. Share describes the service's track if it has one, otherwise the
     * list's current item, and otherwise falls back to the app name. Items left unhandled go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.listPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.listPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.listPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // The service's title is used unless it is empty or the no_track text. The uri is
                // appended when the current item asks for it to be shown.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (!(this.listPlaylist == null || this.listPlaylist.getCurrentIndex() == -1)) {
                    text = getNowPlayingText(this.listPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and playback state are saved whenever the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. Each section's heading, divider and
        // text are GONE when the value is empty, so only filled sections take space.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the text has been laid out. The
                    // offset comes from onSaveInstanceState, or is 0 for a new result.
                    final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, Audio58057.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 chooses the lookup by item kind: live streams use RemoteInfoTask, assets
            // use AssetInfoTask on an opened file descriptor, and everything else uses
            // HtmlInfoTask on the uri. A live stream whose metadata failed before skips straight
            // to an empty result.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.playerType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        // A stream whose server has no status page is remembered in lastFailedUrl
                        // (by Audio58057RemoteInfoCallback), so reopening it skips the network fetch.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio58057RemoteInfoCallback(this, item));
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // The callback for the HTML lookup. Only onResult matters, and it shows whatever
                // result comes back.
                ProgressCallback callback = new ProgressCallback() {
                    @Override
                    public final void onProgressStart(ProgressTask source) {
                    }

                    @Override
                    public final void onProgressStop(ProgressTask source) {
                    }

                    @Override
                    public final void onResult(LoadResult result) {
                        Audio58057.this.showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio58057AssetInfoCallback(this, item));
                    this.infoTask = assetInfoTask;
                    try {
                        String fileLocation = item.uri;
                        String folder = this.listPlaylist != null ? this.listPlaylist.folder : "Audio58057";
                        // The list's folder prefixes the asset path. Example: folder "audio" with
                        // uri "a.mp3" opens "audio/a.mp3". A lookup restored before the list has
                        // loaded takes the folder the list's id gives.
                        if (!(folder == null || "".equals(folder))) {
                            fileLocation = folder + "/" + fileLocation;
                        }
                        // openFd throws IOException for a missing or compressed asset. The task
                        // and item are then cleared and the item's own info shown.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileLocation)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio58057OwnInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up from their uri.
                HtmlInfoTask htmlInfoTask = new HtmlInfoTask(callback);
                this.infoTask = htmlInfoTask;
                htmlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch. Dialog removal and the error toast are
            // posted, so they run after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Audio58057ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Checks the menu items that match the persisted shuffle and repeat modes each time the menu
     * opens. Repeat falls back to the "off" item for OFF and any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item2 = subMenu2.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pending ringtone kinds. A grant sets the sound for pendingItemId, and a
     * denial does nothing more. The pending values are cleared for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingItemId = -1;
    }

    /**
     * For an expandable list, it refreshes ads and picks up the manager's saved status. EXPANDED
     * expands again, SAVED reloads with a max age of 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio58057_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only sets the flag, which onPause clears. The superclass supplies the retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll offset is captured
     * only while the info dialog is showing, and the lookup item only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with the START action and BIND_AUTO_CREATE, and the cache service
     * beside it, unless a bind is bound or pending. Each receiver is registered once per start
     * and removed in onStop. refreshPlayerUi comes last because onStop cleared the view
     * references.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev452380.app449667.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player, so onStop can unbind
            // both together.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app449667.broadcast.ERROR");
            // A filter's category matches intents that carry no category, so broadcasts without
            // one are still delivered.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app449667.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev452380.app449667.Audio58057.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter2);
            }
        }
        refreshPlayerUi();
    }

    /**
     * The list is saved only when the manager isn't already saving or expanding. The cache sync is
     * cancelled, the services unbound, and receivers and view references dropped. Stopping the
     * spinner also clears progressPending.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio58057_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that never connected is still released, because bindPending is included in the
        // check.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playerConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again after the next start. The other cached views are kept.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbarSwatchColor of -1 means no background swatch, and the controls' background is left
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // A textColor of -1 falls back to the toolbar theme's colors inside applyColors.
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
