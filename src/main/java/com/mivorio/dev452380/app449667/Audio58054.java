/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * controls playback through a bound AudioService, and tracks downloads through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves an expandable playlist, cancels cache syncing, unbinds and unregisters. A
 * playlist arrives either at once from string-array resources or later through PlaylistManager
 * broadcasts, and each arrival is matched against the service's playlist before the list and
 * controls redraw. Repeat and shuffle choices are kept in shared preferences and pushed to both
 * the local and the service playlist.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev452380.app449667.AudioService.PlaybackState;
import com.mivorio.dev452380.app449667.CacheItem.CacheState;
import com.mivorio.dev452380.app449667.Playlist.AdvanceReason;
import com.mivorio.dev452380.app449667.Playlist.LoadMode;
import com.mivorio.dev452380.app449667.Playlist.PlaybackOrder;
import com.mivorio.dev452380.app449667.Playlist.PlaylistExpander;
import com.mivorio.dev452380.app449667.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the PlaylistAdapter's click and context-menu listener, so a row tap goes to playTrack
 * and a long press goes to onCreateItemContextMenu. Every control-bar button shares onClick and is
 * told apart by its view id.
 */
public class Audio58054 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * registered under the "material" key can be reached.
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();
    /**
     * Holds the last toolbar swatch colour that was not -1; only onToolbarSwatchReady writes it,
     * and it becomes the control bar background.
     */
    private int themeColor;
    /**
     * Holds the text that setStatusText last put in the title label. It survives recreation under
     * the StatusText bundle key, and refreshPlayerUi compares it with the no_track placeholder to
     * decide whether the service's track title may replace it.
     */
    private String statusText;
    /**
     * Stays null until playerConnection connects, and onDestroy clears it again; almost every UI
     * path checks it before use because broadcasts and clicks can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheRequest cacheRequest;
    /**
     * Holds the sync task that syncCache started most recently; each call replaces the reference,
     * and onStop cancels only the task held here.
     */
    private Audio58054.PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog restores it by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Contents of track info dialog 2. They are kept as fields so that onSaveInstanceState can
     * store them and onPrepareDialog can refill a recreated dialog view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched for dialog 3. If it is still set when state is
     * saved, onCreate treats the lookup as pending and asks for a fresh playlist load with maximum
     * age 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Holds the running info task; cancelling the progress dialog and onDestroy both cancel it and
     * clear the field.
     */
    ProgressTask infoTask;
    /**
     * isNewUrl compares against this value, and it survives recreation under the LastBad7Html key.
     * Being volatile, a write from any thread is visible to the next read.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources need expanding through the PlaylistManager service; it decides
     * whether onCreate loads asynchronously, whether onStop saves the file and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is created, and the flag survives
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 is open. Its OK and cancel handlers clear it, and after
     * recreation it forces onPrepareDialog to refill the view.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is filled from AppInfo in onCreate; share texts use it to name the app when
     * no track text exists.
     */
    int appId;
    /**
     * Together with pendingTrackIndex this remembers a ringtone request across permission prompts.
     * It holds the context-menu group code 1, 2 or 3, which also serves as the permission request
     * code, and -1 means nothing is pending.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Reused by showToast, so each new message replaces the text of the toast already on screen
     * instead of stacking a new one.
     */
    private Toast toast;
    /**
     * Colour filter for the play, pause, prev and next icons and for the title and time labels;
     * applyThemeColor sets it from the theme or from the swatch.
     */
    private int accentColor;
    /**
     * Colour for the shuffle and repeat indicators in their off state; applyThemeColor takes it
     * from the theme's secondary colour and falls back to accentColor.
     */
    private int tintColor;
    private boolean serviceBound;
    /**
     * Marks a bind request in flight, so onStart does not bind again before the connection
     * callback arrives; onStop unbinds both services when either this flag or serviceBound is set.
     */
    private boolean serviceBinding;
    /**
     * These switches gate both the context-menu entries and the actions behind them; the
     * constructor enables all of them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Holds the visibility the next blinker tick applies, so the current-time label alternates
     * between visible and invisible.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor; showTrackInfo posts its UI work through it, so task callbacks
     * can call that method from any thread.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Track index taken from the AutoPlayTrack intent extra, with -1 meaning none; whichever of
     * the connection callback or refreshList handles it first resets it to -1, so it plays only
     * once.
     */
    private int autoPlayTrack;

    /**
     * Sets the defaults and builds the two service connections, the blinker tick and the progress
     * poller as anonymous objects that work on this instance's fields.
     */
    public Audio58054() {
        appId = -1;
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        tintColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The service hands back a ServiceBinder, and its serviceRef reference yields the
                // AudioService; the cast assumes that binder type.
                audioService = (AudioService) (((ServiceBinder) ibinder).serviceRef.get());
                serviceBound = true;
                // Runs before the playlists are matched up, so the controls first show whatever
                // the service is already doing.
                refreshPlayerUi();
                // A service already paused on this playlist makes the time display blink.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // An empty service receives this playlist without starting playback. A service
                // already holding the same playlist wins: its instance replaces the local one, so
                // both share one cursor and state, and the adapter is pointed at it. A service on
                // a different playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                    } else
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending AutoPlayTrack index takes priority over autoPlayFirst. Both are
                    // cleared, so a later reconnect does not start the track again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                // Redraws the mode icons now that a service exists; the getters prefer stored
                // preferences over any playlist or service value.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag changes; audioService keeps its reference until onDestroy clears
                // it.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The cache service returns the same ServiceBinder type, with the
                // AudioCacheService in serviceRef.
                audioCacheService = (AudioCacheService) (((ServiceBinder) ibinder).serviceRef.get());
                cacheServiceBound = true;
                // Switches the active cache file before preloading this screen's file, and only
                // then syncs rows, so the sync reads the records of the prepared cache.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.preload("Audio58054_cache.dat");
                syncCache();
                // The adapter may not exist yet if the playlist loads asynchronously; refreshList
                // hands the cache service over again when it creates the adapter.
                if (recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Clears the bound flag and cacheRequest, but keeps the audioCacheService
                // reference.
                cacheServiceBound = false;
                cacheRequest = null;
            }
        };
        // Each tick toggles the current-time label between visible and invisible while the blinker
        // runs; playback paused on this playlist starts it, and resetBlink stops it.
        blinker = new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textview = currentTimeView;
                    int visibility;
                    if (blinkOn) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    textview.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }
        });
        progressRunnable = new Runnable() {

            @Override
            public final void run() {
                // Polls the service once per second while it plays, rescheduling itself with
                // postDelayed on the seek bar. The chain ends by itself once isPlaying turns false
                // or onStop has cleared seekBar. A position of -1 shows 0:00.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * The base activity calls this with colours taken from the toolbar swatch; textColor becomes
     * the accent for the control icons and labels through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        LinearLayout musicControls;
        // -1 means no swatch colour: the control bar keeps its current background, and only
        // textColor is applied.
        if (toolbarColor != -1) {
            themeColor = toolbarColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(themeColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * checkPermissionAndSetRingtone uses its ringtone type as the request code, so 1, 2 and 3 map
     * back to the ringtone, notification and alarm types. A grant retries setRingtone with
     * pendingTrackIndex. The pending pair is cleared afterwards in every case, including a denial
     * or an unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back on the screen, an expandable playlist rechecks its stored status: EXPANDED starts a
     * fresh expansion, and SAVED asks for a load from the saved file. Any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus playliststatus;
        if (playlistExpandable) {
            AdLoader.refresh();
            playliststatus = Audio58054_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                // DAY_IN_MILLIS is 86,400,000 ms, a 24-hour maximum age for the saved playlist
                // file.
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; the next onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every value that onCreate restores: the item still being looked up, the info dialog
     * texts and scroll, the spinner and refresh flags, expandability and the status text. The
     * scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services unless a bind is already active or pending, and
     * registers each receiver only if it is not registered yet, so a second onStart before onStop
     * adds no duplicates.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev452380.app449667.audio.action.START", null, this, AudioService.class);
            // Tells the service which player type to use; this screen always passes 0.
            intent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev452380.app449667.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev452380.app449667.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
        // Draws the current service state; until the connection callback arrives audioService may
        // be null, which leaves the controls reset and disabled.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist file, cancels the sync task, unbinds and unregisters, then drops the
     * cached title view and seek bar so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager reports a save or expansion in progress.
        if (playlistExpandable && !Audio58054_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelling makes the background loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress poller and the lookups in refreshPlayerUi test these for null, so clearing
        // them stops the once-per-second updates until refreshPlayerUi runs again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Ticks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL ticks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatmode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running info lookup and drops the service reference, so callbacks that arrive late
     * see null and skip their work.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and the current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved state, then picks how to get the
     * playlist. If the manager is idle and the resources need expansion, it asks for a file load.
     * If no expansion is needed, it builds the playlist from resources at once. If the manager is
     * busy, it waits for that work's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58054_activity_title);
        // Replaces the ViewStub with the music_controls layout; with NO_ID the inflated root keeps
        // the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        // trackInfoPending becomes true when the info dialog was open or its data was still being
        // fetched. Either case forces a fresh playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read on every creation; the connection callback or refreshList
            // consumes it once both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Without background work in progress, expandability is computed from the track type and
        // file arrays.
        if (!Audio58054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58054_track_types, R.array.Audio58054_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is DAY_IN_MILLIS, which is 86,400,000 ms, or 24 hours. It drops
                // to 0 when the activity is being recreated while track info was showing or being
                // fetched.
                requestPlaylistLoad(!trackInfoShowing && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays, with the current saved modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio58054/playlist_0";
                PlaylistExpander withResources = expander.withResources(this, R.array.Audio58054_track_files, R.array.Audio58054_track_titles, R.array.Audio58054_track_descriptions, R.array.Audio58054_track_types);
                withResources.loadMode = LoadMode.AUTOMATIC;
                withResources.playbackOrder = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.className = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start computes expandability from resources, and
            // a recreation keeps the values restored from the bundle. The spinner restarts only
            // for an expansion, not for a load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58054_track_types, R.array.Audio58054_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio58054_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // STREAM_MUSIC makes the volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 uses the theme's primary colour until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated layout that is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog shown
     * during a lookup. Closing dialog 2 with OK or by cancelling clears trackInfoShowing, so it is
     * not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which) {
                    trackInfoShowing = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    trackInfoShowing = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // the next showDialog(3) builds a fresh one and prepares it again.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills each section from the fields, and a null or empty value hides that
     * section's heading, divider line and text together. For dialog 3 the prepare step itself
     * starts the lookup, so showing it again after recreation restarts the fetch for
     * gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until after the pending layout, so the
                        // restored offset applies to content that has already been measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Reads the pending item once; the branches below start exactly one task per prepare
            // call or post an error.
            AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams fetch remote metadata only for a URL different from lastFailedUrl.
                // Otherwise the dialog opens with an empty result.
                if (item.playerType.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        gettingTrackItem = item;
                        RemoteInfoTaskCallback callback = new RemoteInfoTaskCallback(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // Items that are not live streams get their info either from a bundled asset or,
                // for other URIs, from an HTML lookup.
                gettingTrackItem = item;
                AssetInfoTaskCallback callback = new AssetInfoTaskCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio58054";
                        // An empty or null folder means the URL is already the asset path. For
                        // example, folder "audio" with URL "a.mp3" opens "audio/a.mp3". A lookup
                        // restored before the list has loaded takes the folder the list's id gives.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, clear the fetch state first, then show
                        // the item's own info, which showTrackInfo posts to run after this
                        // prepare call returns.
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            showTrackInfo(item, LoadResult.empty());
                        }
                        return;
                    }
                }
                // Non-asset items are fetched by HtmlInfoTask with the item's URI as its only
                // argument.
                HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                infoTask = htmlTask;
                htmlTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item, an error runnable is posted instead of starting any task.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Inflates the options menu, keeps share only when shareMenuEnabled, and keeps refresh only
     * when refreshNeeded. refreshItem is captured so the spinner can expand it, and a spinner that
     * was requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS puts share on the toolbar.
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
        // Always shows the no_current_track toast and reports the item as handled.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position first, because the expansion replaces the playlist and
        // refreshList restores the stored position.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Each repeat choice applies only when a playlist exists; otherwise the item falls through
        // to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // The share text comes from, in order: the service's current track title (unless it is the
        // no_track placeholder), followed by its URI when the item shows URLs; the local
        // playlist's current item; and a fallback that names the app. For example, title T with a
        // shown URI U gives the listening_to text for T, a space, then U.
        case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appId)) : nowPlaying;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        // handled stays false for both shuffle choices, so the base class also receives the item
        // after the mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(PlaybackOrder.SHUFFLE, null);
            handled = false;
            break;

        // Stop goes to the service as a start command carrying its stop action.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int position = menuitem.getItemId();
        // Items whose id is -1 did not come from onCreateItemContextMenu and go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuitem);
        }
        // The group id selects the action, and the item id is the track index set by
        // onCreateItemContextMenu.
        int groupId = menuitem.getGroupId();
        switch (groupId) {
        // Groups 1 to 3 share one flow: without the system write-settings permission the user is
        // first sent to settings, otherwise storage permission is checked next. The item counts as
        // handled even when its feature switch is off.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            return true;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            return true;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            return true;

        // Shares the row's formatted now-playing text; a missing playlist or item shows an error
        // toast and starts nothing.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null) {
                        String nowPlaying = getNowPlayingText(audioitem);
                        String text = nowPlaying.length() == 0
                                ? getString(R.string.listening_to, AppInfo.getAppName(this, appId)) : nowPlaying;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

        // gettingTrackItem must be set before showDialog(3), because onPrepareDialog reads it to
        // choose and start the lookup.
        case 6:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    gettingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;

        // Download then play: a PLAY intent for this track and playlist is wrapped in a
        // PendingIntent for the cache service to fire once the download ends, together with a
        // PendingIntent that reloads the saved playlist file. Separate IdGenerator request codes
        // keep each PendingIntent from matching an earlier one built from an equal intent.
        case 11:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.playerType.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    String title = audioitem.title;
                    Intent intent = new Intent("com.mivorio.dev452380.app449667.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_MANAGER_PREFIX", Audio58054_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev452380.app449667.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio58054_PlaylistManager.createLoadIntent(this, "Audio58054_playlist.json");
                    intent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                    if (service != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD start
                        // command carries the same URI, autoplay flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioitem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        // Download only; live streams and items that cannot be downloaded are skipped silently.
        case 12:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.playerType.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.downloadFile(audioitem.uri);
                    }
                }
            }
            return true;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    audioCacheService.cancelDownload(audioitem.uri);
                }
            }
            return true;

        // Both groups play the tapped row through playTrack.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pauses only when the service holds this playlist and the row is its current track; the
        // start settings are reset first, as in the other service commands.
        case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setStartPlaying(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setStartPlaying(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        // Rewinds a track. For the track now playing on this playlist it seeks the service to 0
        // and clears the stored progress; for any other row it only clears the progress, which
        // needs the cache service. The list redraws only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                    }
                    changed = true;
                } else
                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackKey(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        // Deletes the row's download, through the bound cache service when available, or else
        // through a DELETE start command.
        case 19:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev452380.app449667.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", audioitem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteDownload(audioitem.uri);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * The item id carries the row position and the group id the action, which is the pair
     * onContextItemSelected decodes. The ringtone entry needs a telephony device. An item that
     * cannot be loaded gets the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Task callbacks call this with a lookup result. It clears the lookup state at once and posts
     * the UI work to handler. A non-empty result appends its description to the title and builds
     * the stream status block; otherwise only the title shows. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    if (result != null && result != LoadResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            // For example, title "Radio" with description "Live" gives "Radio",
                            // two line separators, then "Live".
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for the online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined by the platform
                        // line separator.
                        trackInfoShoutcast = (new StringBuilder()).append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
                        })).append(lineBreak).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(result.peakListeners)
                        })).append(lineBreak).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(result.maxListeners)
                        })).append(lineBreak).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(result.bitrate)
                        })).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Formats "title (artist, album, year)" and leaves out any missing part; with no extra parts
     * only the title remains. For example, title T, artist A and year Y without an album gives "T
     * (A, Y)". The URI follows when the item shows URLs, replaces a missing title, and the result
     * is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioitem) {
        String nowPlaying = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else
                    if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else
                    if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                if (audioitem.showsUrl()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else {
                    nowPlaying = title;
                }
            } else
            {
                String url = audioitem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Request 50 comes back from the write-settings screen that requestWriteSettingsPermission
     * opened. If the permission is now granted and a request is pending, the storage check
     * resumes; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this playlist to the service and starts at the local cursor, or at 0 without a
     * playlist. Prev and next go through the service only while it holds this playlist; otherwise
     * they only move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                } else
                {
                    trackIndex = 0;
                }
                playIntent.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev)
        {
            // When the service plays this playlist it moves the track itself, and the list follows
            // through its broadcasts.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is kept in progressRunning for
     * onCreateOptionsMenu; once the item is expanded the flag goes back to false.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Collapses the item if it exists and always clears the pending flag, so a menu created later
     * does not start a stale spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * color of -1 means use the toolbar theme's primary colour. The tint is the theme's secondary
     * colour, with the accent as fallback.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme attribute of 0 leaves accentColor at its previous value.
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, theme));
            }
        } else
        {
            accentColor = color;
        }
        // The tint falls back to the accent; a resolvable toolbar theme may supply a secondary
        // colour instead.
        tintColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, theme), accentColor);
        }

        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same playlist; most control paths use this to decide between talking to the service and
     * changing only the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the view once and keeps it; the time and title setters work the same way and ignore
     * layouts that lack the view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text even when no label exists, so it is saved and compared later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Whether the cache holds an existing local file at the given path
    private boolean cachedFileExists(String fileName) {
        // A missing service or a null or empty name gives false without checking the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service's
     * playlist differs from the old local one but is the same playlist as the new one, the index
     * carries over: the service's cursor, or, when that cursor's item no longer matches the
     * current item, that item's position found by equality and then by URI. A service on a
     * different playlist is left alone. The playback state is copied before setPlaylist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareSync();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.equalItems(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs a PlaylistCacheSyncTask for the rows; onStop cancels the last one.
     */
    private void syncCache() {
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Moves the cursor, then asks the service to play the index. It binds again if the connection
     * was lost.
     */
    private void playTrack(int index) {
        // The cursor moves even when the service is missing, so the row selection follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at the index or the service is not bound.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app449667.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the label reference makes the next setStatusText look the view up again.
            titleView = null;
            // After a lost connection it binds again with the same play intent; refreshPlayerUi
            // then runs from the connection callback instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports otherwise.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (M), changing system settings needs a runtime grant checked by
     * Settings.System.canWrite; earlier versions grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Keeps the request, asks for confirmation, then opens the system write-settings screen for
     * this package with request code 50, where onActivityResult resumes. Declining or cancelling
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev452380.app449667"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. If it is missing, the platform request
     * uses the ringtone type as its request code so onRequestPermissionsResult can map it back,
     * and a rationale dialog comes first when the platform suggests one. If it is granted, the
     * group codes 1 to 3 map to RingtoneManager types and the pending request is cleared.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio58054.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRingtoneType);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtoneType);
            }
        } else
        {
            switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone target runs on a phone. Each failure shows its
     * own toast. Only then does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        // getTypeName is called here too, so an invalid type throws even before the other checks.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.playerType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                getTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, and saves it under
     * REPEAT_MODE with commit, which writes synchronously. A toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled too
     * only when no local playlist exists or the two lack the same items, so one list is not
     * shuffled a second time. The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(PlaybackOrder playbackorder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackorder;
            if (playbackorder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackorder;
            if (playbackorder == PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playbackorder);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackorder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the accent; any other order resets the
     * shuffle drawable and the off tint.
     */
    private void updateShuffleIcon(PlaybackOrder playbackorder) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (playbackorder) {
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }

        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, and ALL_TRACKS and OFF show the plain repeat
     * drawable; only the off state uses the tint colour.
     */
    private void updateRepeatIcon(RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter call replaces this one, so the accent colour is what
                // shows.
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }

        }
    }

    /**
     * Stored preferences win. Because getSavedRepeatMode defaults to OFF, the playlist, service
     * and OFF fallbacks are reached only when getPrefs returns null; getShuffleMode follows the
     * same order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatmode = getSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    private PlaybackOrder getShuffleMode() {
        PlaybackOrder playbackorder = getSavedShuffleMode();
        if (playbackorder == null) {
            if (playlist != null) {
                playbackorder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackorder = audioService.getPlaybackOrder();
            } else {
                playbackorder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackorder;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode
     * constant.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null
                ? RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private PlaybackOrder getSavedShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null
                ? PlaybackOrder.valueOf(sharedpreferences.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * This file, shared by name, holds the repeat and shuffle modes; list position and track state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app449667.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved listIndex, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int position = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * NO_POSITION, which is -1 when no row is fully visible, is stored as 0. The playback state
     * and current index are saved too, but only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter or points the existing one at the current playlist, hands it the cache
     * service (which may still be null), and restores the scroll position before any auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58054));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-plays only when the service is stopped, or paused on another playlist, so a
            // paused track of this playlist is not restarted; the index is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only when the service is stopped, or when it is paused on a different
                // playlist. A paused track from this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // Returning here leaves autoPlayFirst as it is, since nothing was requested.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE command starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.SAVE", null, this, Audio58054_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58054_playlist.json");
        Audio58054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stages a playlist built with this screen's id and modes but without resources as the
     * manager's current playlist, then sends the resource array ids so the manager expands the
     * tracks and saves the file afterwards. The spinner runs until the EXPANDED or error
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58054_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio58054/playlist_0";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio58054_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58054_track_files);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58054_track_titles);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58054_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58054_track_types);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58054_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds; the manager replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.LOAD", null, this, Audio58054_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58054_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * While the service holds this playlist, it enables the seek bar, sets the maximum to the
     * duration, shows position and times, starts polling while playing and installs a seek
     * listener. Otherwise it disables and zeroes everything, shows no_track, stops blinking and
     * redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the label only when the label is not known yet, has
                // no text recorded, or shows the no_track placeholder.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // A user drag always updates the time label, but seeks the service only while
                    // it holds this playlist.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setStatusText(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the blinker, then forces the time label visible so it never stays hidden mid-blink.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause in place of play only when playing is true and the service holds this playlist;
     * the two buttons always have opposite visibility.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL gives false; any other URL differing from lastFailedUrl gives true.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * These four are created in the constructor and keep their objects for the whole life of the
     * instance.
     */
    private Blinker blinker;
    private Runnable progressRunnable;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app449667.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Runs on a background thread and matches each playlist item's cache record against files on
     * disk and against the service's playback, then reports whether anything changed so
     * onPostExecute redraws. It reads the activity's fields directly and checks isCancelled before
     * each item.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Audio58054 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one for the comparisons below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or with caching
                                // off, becomes incomplete. A DOWNLOADED state without that mark is
                                // confirmed when the file exists and reset to NONE otherwise.
                                if (cacheitem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheitem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cachestate = cacheitem.state;
                                // With queueing on, queued items that can be downloaded restart
                                // their download. Otherwise, rows left PLAYING or STREAMING that
                                // are no longer current become STOPPED.
                                if (queueEnabled && cachestate == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.playerType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else
                                if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else
                {
                    // Without the player service, only the download-record checks run; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else
                                {
                                    if (cacheitem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // result causes no redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, match it with the service and redraw. NOT_LOADED falls
     * back to an expansion. An ERROR reporting ERROR_EXPANDING stops the spinner, and SAVED
     * changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean samePlaylist = true;
            if (loaded) {
                // samePlaylist stays true only when the service exists and holds no playlist or
                // holds this same playlist. Only then is the loaded playlist pushed to it below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                // The modes are read before the playlist is replaced, so they come from
                // preferences rather than from the new playlist.
                RepeatMode repeatmode = getRepeatMode();
                PlaybackOrder playbackorder = getShuffleMode();
                Playlist loadedPlaylist = Audio58054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.playbackOrder = playbackorder;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back to the file right after it is shown.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A service already paused on this playlist makes the time label blink, as
                    // after a fresh connection.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service test as for LOADED; an expanded playlist is pushed to the service
                // only when that service is empty or holds this same playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                RepeatMode repeatmode = getRepeatMode();
                PlaybackOrder playbackorder = getShuffleMode();
                Playlist expandedPlaylist = Audio58054_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.playbackOrder = playbackorder;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // for any other text.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * Drops every broadcast unless the service holds this playlist. STATE_CHANGED sets the
     * buttons, blinking and labels for the new state, then resyncs the cache and redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the label, and ERROR
     * shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // unknown text.
                switch (PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getTrackTitle());
                    }
                    updatePlayButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopping resets the bar and time, and blanks the label unless it already shows
                // the no_track placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    resetBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                case Playing:
                    // Playing redraws the whole player UI, which also restarts the once-per-second
                    // progress poll.
                    refreshPlayerUi();
                    updatePlayButtons(true);
                    resetBlink();
                    break;
                // Paused shows the play button and starts blinking the time label; playing again
                // or stopping calls resetBlink.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app449667.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped, new text is
                // blanked unless the label already shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // TRACK_CHANGED is received but causes no change here; only ERROR sets its message as
            // the label text.
            if (!"com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app449667.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }
}
