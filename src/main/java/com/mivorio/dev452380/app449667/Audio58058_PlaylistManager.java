/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and handles cancel requests at once on the main thread. Each step writes its progress
 * both to a volatile field and to a private preferences file, so other components can poll it
 * through the static status helpers. Results go out as local broadcasts carrying the file name,
 * playlist id or status name as extras. A static current playlist connects the actions: a load or
 * expand sets it, an expand starts from it, and a save writes it out. Cancelling sets a flag and
 * marks the in-flight file or expander, which the worker checks after each stage.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio58058_PlaylistManager extends IntentService {
    /**
     * Status is kept in this preferences file so other components can read it through readStatus
     * without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager";
    /**
     * The value stored under this key is the enum constant's name, and readStatus turns it back
     * with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.SAVE";
    /**
     * createLoadIntent puts 0 here, meaning any file age is accepted; a load intent without this
     * extra gets a one-day limit instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Being static, this playlist stays in the process after the IntentService stops itself, so a
     * later expand or save intent can still find what an earlier load produced.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; this
     * class never clears it, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences, so onDestroy and the broadcast extras can
     * read it without going to disk.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach the in-flight instance
     * through this field to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio58058_PlaylistManager() {
        super("Audio58058_PlaylistManager");
    }

    /**
     * Every ACTION_ constant and every broadcast action in this class starts with this prefix,
     * while the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so the loaded file is used
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio58058_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name, which putStatus never produces.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null || !settings.contains(PREF_STATUS)) {
            return defaultValue;
        }
        return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Reads the persisted value, so it reports the last status written even by a service instance
     * that has already stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // Marking the state directly stops a pending or running load; playlistFile may instead
            // hold a save, which the status check above leaves alone.
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist from the given file, rejecting it when it is older than maxAgeMilliSecs
     * (a non-positive maximum age accepts any file).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading starts, so the age is measured against when the request
                // began rather than when parsing finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load skips this block, leaving status as LOADING and
                // returning null; onHandleIntent then decides what to report.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileAge = now - playlistFile.timestamp;
                    // For example, with a one-day limit of 86400000 ms and a timestamp 90000000 ms
                    // before now, the age exceeds the limit and the file is reported STALE; a
                    // timestamp in the future gives a negative age and is stale too.
                    if (maxAgeMilliSecs > 0L && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        // File was parsed but its age is not acceptable
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // File was found and it has a date as expected
                        playlist = playlistFile.read(this);
                        // AudioService is told only if no cancel arrived during the read; the
                        // PLAYLIST_LOADED broadcast is sent later by onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);
                        if (!cancelled) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null name reaches here when SAVE or SAVE_AFTER_EXPANDING gives no usable
        // file name; the error broadcast then omits the filename extra if it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is written before playlistFile is replaced, so an onDestroy in between sees
        // SAVING and does not cancel the save.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences write so the in-memory status is current even
        // while commit is still running.
        this.status = status;
        // commit writes synchronously, so a readStatus call after this returns sees the new value.
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failing status first, because this method copies the current status name
     * into the broadcast; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any checks, so isLoadingOrExpanding reports true for the whole
                // duration of the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // NOTE: loadPlaylist may return a null Playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins even when a playlist was read, in which case the current
                // playlist is left unchanged; the expander check also catches an expand cancelled
                // earlier in this same instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why no playlist arrived.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already produced by a load or a previous expand;
                // without one, it fails straight away with ERROR_EXPANDING.
                final Playlist minimalPlaylist = getCurrentPlaylist();
                if (minimalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                final String playlistId = minimalPlaylist.id;
                final int filesResId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns the save off, but a null name passes this test and then
                // fails inside savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel that arrived before this intent was reached aborts before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, minimalPlaylist.id);
                    return;
                } else if (minimalPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the id and title of the minimal playlist and fills in
                        // tracks from the four parallel resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(minimalPlaylist.id, minimalPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies playback state so the expanded playlist resumes at the same
                            // track, position and modes, and its screen, which the player opens.
                            playlistExpander.currentIndex = minimalPlaylist.currentIndex;
                            playlistExpander.repeatMode = minimalPlaylist.repeatMode;
                            playlistExpander.playbackOrder = minimalPlaylist.playbackOrder;
                            playlistExpander.position = minimalPlaylist.position;
                            playlistExpander.className = minimalPlaylist.className;
                            playlist = playlistExpander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist built while a cancel
                // arrived is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // AudioService is notified first, then the current playlist is replaced and
                    // PLAYLIST_EXPANDED is broadcast, and only after that does the optional save
                    // run.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save passes this expanded playlist directly and moves status on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand left as current; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handling cancel here lets it take effect while the worker thread is still busy
            // inside onHandleIntent; the cancel intent is still passed to super and queued, but
            // its branch in onHandleIntent does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy, where any load or
                // expansion still pending or running is cancelled as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
