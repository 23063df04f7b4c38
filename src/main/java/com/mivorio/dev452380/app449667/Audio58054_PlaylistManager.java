/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the latest status both in a volatile field and in a private SharedPreferences file, so
 * other components can poll it through the static readStatus and is... helpers. Loading reads a
 * file through Playlist.PlaylistFile, rejects it when older than a maximum age, hands it to
 * AudioService and stores it as the static current playlist. Expanding builds a new playlist from
 * the current one plus four string-array resources, replaces the current playlist and can then
 * save it. Cancel intents are acted on in onStartCommand, before they reach the worker queue, by
 * flagging cancellation and stopping the active loader or expander.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Audio58054_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.LOAD";
    /**
     * Long extra; a value of zero or below turns off the age check in loadPlaylist, and a missing
     * extra means one day (86,400,000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.EXPAND";
    /**
     * Boolean extra; ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; its status extra tells why, such as STALE or
     * NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.broadcast.ERROR";
    /**
     * Carries PlaylistStatus.name() of the status field at the moment of sending.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance and other components can read it without a
     * running service; replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus mirrors every change to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand; nothing shown resets it, so it applies to
     * every later request handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * Hold the most recent loader and expander so the main thread can cancel them while the worker
     * thread is using them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Integer extras naming string-array resources for expansion; a missing extra gives 0, which
     * is not a valid resource id.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public Audio58054_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio58054_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio58054_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero works because loadPlaylist only checks age when the limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, or null or empty filename, goes straight to ERROR_SAVING; broadcastError
        // leaves out a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // saving
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field, but onDestroy skips cancelling it while status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                // saved
                setStatus(PlaylistStatus.SAVED);
                // Status is set first so a receiver calling readStatus already sees SAVED.
                broadcastSaved(filename);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error; the
     * status field records which, except for cancel and failure, which leave it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            long entryTimestamp = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            
            // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms before entry is
            // STALE; one stamped 1,000 ms in the future gives a negative age and is also STALE.
            long elapsedTime = entryTimestamp - loader.timestamp;

            if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist is read only after the age check passes, so a stale file is never
            // parsed.
            playlist = loader.read(this);

            // loaded
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, unless a cancel came, before currentPlaylist is replaced.
            if (!cancelled) {
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {
            // status is currently LOADING
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ex) {
            // FileNotFoundException is caught first because it is a subclass of IOException; other
            // I/O errors land here.
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Static and preference-based so callers without a service instance can query; returns UNKNOWN
     * when nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in putStatus or readers and writers see
        // different files.
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(STATUS)) {
                String value = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name.
                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    /**
     * Key under which the status name is stored; shared by readStatus and setStatus.
     */
    private static String STATUS = "STATUS";

    /**
     * Prefix shared by the action and broadcast names, but not by the extra keys, which lack the
     * Audio58054 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev452380.app449667.Audio58054.PlaylistManager.";
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus inValue) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev452380.app449667.Audio58054.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, inValue.name());
                // commit writes synchronously, blocking the worker thread until the status is
                // stored.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components choose the playlist that a later save or expansion uses; reads and
     * writes are not synchronized.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Because preferences persist, a status written before the process ended stays until the
        // next setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a pending or running load is cancelled, by setting
        // the loader state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24*1000*60*60 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*1000*60*60));
                Playlist playlist = null;

                if (playlistName != null && !"".equals(playlistName)) {
                    playlist = loadPlaylist(playlistName, maxAgeMillis);
                } else {
                    // failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }

                // expander still refers to the last expansion this instance ran, so a cancelled
                // earlier expansion also marks this load as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }

                // we're done
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell a stale or missing file from a read
                    // error.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after loadPlaylist has already notified AudioService.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The source is the static current playlist; without one, the error broadcast
                // carries no filename or id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;

                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist resultPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an empty filename forces false; a null filename with the extra set to
                // true keeps saving on, and savePlaylist then reports ERROR_SAVING.
                boolean saveNewPlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // An early cancel check avoids reading resources at all once cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        // expanding
                        // status is currently EXPANDING
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so a cancel on the main thread
                            // can reach it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the source's icon, track type and
                                // album art settings, and the screen it opens.
                                expander.defaultIconResId = sourcePlaylist.defaultIconResId;
                                // Copies the source's shared settings onto the expander before
                                // expand runs, so build sees them.
                                expander.defaultTrackType = sourcePlaylist.defaultTrackType;
                                expander.useIconResources = sourcePlaylist.useIconResources;
                                expander.albumArtSettings = sourcePlaylist.albumArtSettings;
                                expander.className = sourcePlaylist.className;

                                // expand
                                resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Checked after expand returns, because a cancel can arrive while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                // we're done
                if (resultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // As with loading, AudioService is told before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    if (resultPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so status moves on from EXPANDED
                    // to SAVING, then SAVED or ERROR_SAVING.
                    if (saveNewPlaylist) {
                        savePlaylist(resultPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, so a cancel takes effect while the worker is
     * still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // set a cancel flag and stop any running load, save or expansion
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels the loader or expander again if it is
                // still pending or running.
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including the cancel intent, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
