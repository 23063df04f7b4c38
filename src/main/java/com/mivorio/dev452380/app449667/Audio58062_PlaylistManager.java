/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the background worker thread of an IntentService, reporting each outcome through local
 * broadcasts. onHandleIntent picks the job from the intent action, runs it, records a
 * PlaylistStatus and sends a broadcast carrying the filename and/or playlist id. The status is
 * kept in a volatile field and also committed to private SharedPreferences, so the static helpers
 * can report progress to other components without a live service instance. The last loaded or
 * expanded playlist is held in a static field that later expand and save jobs read. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander.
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

public class Audio58062_PlaylistManager extends IntentService {
    /**
     * Prefixes every action and broadcast name and names the preferences file; extras use the
     * separate EXTRA_PREFIX.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev452380.app449667.Audio58062.PlaylistManager";
    static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app449667.PlaylistManager";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX;
    /**
     * Static, so it outlives one service instance and is reachable from the static getter and
     * setter; replaced only after a successful load or expand, and read by ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the job in progress are kept so main-thread callbacks can mark
     * them cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only on the main thread in onStartCommand; the worker checks it between steps of a load
     * or an expand.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;

    public Audio58062_PlaylistManager() {
        super("Audio58062_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
     * intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio58062_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null whenever no playlist is produced: stale, cancelled or failed loader, missing
     * file or I/O error. All but the cancelled or failed loader set a status, which otherwise
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE. A timestamp later than
                    // now gives a negative age and is also stale.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        // Playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only if no cancel arrived during the read;
                        // onHandleIntent still makes its own cancel check before broadcasting.
                        if (!cancelRequested) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                } else {
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * An absent key gives UNKNOWN. A stored string that names no constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * The trailing dot lets a receiver match every action and broadcast name of this class by
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * Otherwise status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING also stops onDestroy from marking this loader cancelled while the file is being
        // written.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated before the preference write; broadcastError reads the field, so callers
     * must set status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so readStatus from another component sees the new value as soon
     * as setStatus returns.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(tag, status.name());
            editor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns which failure happened from this status name; filename and id are
        // added only when known.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager must exist before any job runs, and onCreate precedes every
     * onHandleIntent call.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is flagged cancelled
        // instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored with no status change and no broadcast.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (86,400,000 ms) applies only when the extra is missing;
            // createLoadIntent always supplies 0.
            final long allowedAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, allowedAgeInMillisecs);

                // Covers a cancel flag set on the loader by onStartCommand or onDestroy while
                // loadPlaylist ran, as well as a flag on an expander left from an earlier expand;
                // each is reported as CANCELLED_LOADING through the error broadcast.
                if (cancelRequested || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so a receiver calling getCurrentPlaylist gets
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed or was cancelled without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the playlist from an earlier load; with none, the final else
            // branch reports ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            final String playlistId;

            if (playlist != null) {
                playlistId = playlist.id;
                // Each missing resource id reads as 0; all four must name string-array resources
                // for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, so
                // savePlaylist later reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // A cancel that came before any work returns early, before an expander is created.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] names = resources.getStringArray(namesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set up to do expansion using the settings from the fully loaded playlist.
                                expander.artist = playlist.artist;
                                // Copies the loaded playlist's metadata so the expanded result
                                // keeps the same artist, album, artwork, genre and class name.
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expander.className = playlist.className;
                                expandedPlaylist = expander.expand(files, names, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // The expander can be cancelled from the main thread while expand runs. In that
                // case the built result is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastError(null, playlist.id);
                } else {
                    if (expandedPlaylist != null) {
                        // Status is EXPANDED and AudioService is informed before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, and before the optional save, which
                            // reads this same object.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Status then moves on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
            } else {
                // With no current playlist, the error broadcast carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
			if (expander != null) {
				expander.cancel();
			}
            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
