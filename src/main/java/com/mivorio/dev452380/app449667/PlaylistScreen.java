/*
 * Runs a playlist screen whose list comes from a separate playlist manager service and whose
 * playback goes through a bound AudioService. onCreate builds the adapter with no playlist.
 * onStart binds the service, registers for the manager's local broadcasts and, unless a playlist
 * is held or a load is under way, asks the manager to load the saved file; the receiver then shows
 * the result or starts an expansion from the resource arrays. Subclasses supply the manager class,
 * its action prefix, access to its current playlist and the track-info helpers. Track info starts
 * in dialog 3, whose preparation launches a lookup task, and ends in dialog 2 or the error toast.
 */
package com.mivorio.dev452380.app449667;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen of the Audio58055, 58059, 58061 and 58062 kind. Its playlist manager loads the
 * playlist from the file it saved, or, when there is none fresh, expands it from the screen's
 * arrays and saves it. A tap plays a track through AudioService; the context menu's Track info looks
 * the track up behind dialog 3, and the screen's helpers show what was found in dialog 2 (or the
 * error toast) through the members below. The assets folder, the start of the playlist's id and of
 * its file's name, is the screen's class name.
 */
public abstract class PlaylistScreen extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Prefix shared by every extra sent to the manager; the extra's name, such as FILENAME,
     * follows it.
     */
    private static final String EXTRA = "com.mivorio.dev452380.app449667.PlaylistManager.extra.";
    private static final MivorioActivity.ParentLookup PARENT_LOOKUP = new MivorioActivity.ParentLookup();
    /**
     * Group id of the Track info item, outside the adapter's cache groups 11 to 19, so
     * onContextItemSelected can pick it out and pass every other group to super.
     */
    private static final int MENU_TRACK_INFO = 6;

    // Dialog 2's fields, filled by the helpers; an empty field hides its section.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Set while dialog 2 shows the track-info fields. */
    boolean showingTrackInfo;
    /** A live stream whose status lookup failed with -1 or -3 (set by the screen's helper): not asked again. */
    volatile String lastFailedUrl;
    /**
     * Null until the manager broadcasts a loaded or expanded playlist; onStart sends a LOAD only
     * while it is null.
     */
    private Playlist playlist;

    private final int titleId;
    private final int rowLayoutId;
    /**
     * Read by index in expandPlaylist as files, titles, descriptions and track types, so at least
     * four ids must be given.
     */
    private final int[] trackArrayIds;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    private PlaylistAdapter adapter;
    private AudioService audioService;
    /**
     * True only after bindService succeeded, so onStop unbinds only a bound connection and onStart
     * never binds twice.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcasts;
    private View trackInfoView;
    /**
     * Set when Track info is chosen, read when dialog 3 is prepared, and cleared by
     * resetTrackInfoState.
     */
    private AudioItem gettingTrackItem;
    /**
     * The lookup now running, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    private ProgressTask infoTask;

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, audioService stays null and a tap shows the unable-to-start toast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; taps show the toast until it
            // reconnects.
            audioService = null;
        }
    };

    /** Shows a loaded or expanded playlist, and expands it when no saved one could be loaded. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix so the actions compare as plain names; the filter in onStart
            // admits only prefixed actions, which assumes actionPrefix returns the same string as
            // at registration.
            String broadcast = intent.getAction().substring(actionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(broadcast) || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                Playlist loaded = currentPlaylist();
                // A null current playlist leaves whatever was shown before.
                if (loaded != null) {
                    playlist = loaded;
                    adapter.setPlaylist(playlist);
                }
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // With nothing to load, the list is built from the resources, and the EXPANDED
                // broadcast that follows shows it.
                expandPlaylist();
            }
        }
    };

    /**
     * @param trackArrayIds the arrays of the tracks' files, titles, descriptions and types
     */
    PlaylistScreen(int titleId, int rowLayoutId, int... trackArrayIds) {
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.trackArrayIds = trackArrayIds;
    }

    /** The screen's playlist manager, and its static calls. */
    abstract Class<?> manager();

    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract boolean isLoadingOrExpanding();

    /** The screen's track-info helpers: a live stream's status, an asset's tags, the item's own info, the error toast. */
    abstract RemoteInfoTask.LoadCallback statusCallback(AudioItem item);

    abstract TrackInfoCallback tagsCallback(AudioItem item);

    abstract Runnable ownInfo(AudioItem item);

    abstract Runnable errorToast();

    private String playlistFile() {
        // Example: a subclass whose simple name is RadioScreen uses RadioScreen_playlist.json, so
        // each screen class keeps its own file.
        return getClass().getSimpleName() + "_playlist.json";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleId);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The screen passes itself as both listeners; with no playlist yet, the list shows zero
        // rows until the receiver sets one.
        adapter = new PlaylistAdapter(this, this, this, null, rowLayoutId);
        recyclerView.setAdapter(adapter);
        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if it is not running; a false result leaves
            // serviceBound false, so onStop skips unbinding.
            serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playerConnection, BIND_AUTO_CREATE);
        }
        String prefix = actionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistManagerReceiver, filter);
        // A load or expansion under way (one started before a rotation) answers with its broadcast.
        if (playlist == null && !isLoadingOrExpanding()) {
            // The manager's default maximum age, a day, makes an older file count as stale.
            startService(new Intent(prefix + "action.LOAD", null, this, manager()).putExtra(EXTRA + "FILENAME", playlistFile()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Broadcasts arriving while stopped are lost; the next onStart asks for a load again only
        // if playlist is still null.
        broadcasts.unregisterReceiver(playlistManagerReceiver);
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared here because onServiceDisconnected is not called on a plain unbind.
            audioService = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancel the running lookup so its callback does not show dialogs on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    /** Saves the playlist with the track the service is at, which the next screen, after a rotation too, loads. */
    void savePlaylist() {
        if (playlist != null) {
            // The SAVE intent carries only the file name, so the playlist is handed over through
            // setCurrentPlaylist first.
            setCurrentPlaylist(playlist);
            startService(new Intent(actionPrefix() + "action.SAVE", null, this, manager())
                    .putExtra(EXTRA + "FILENAME", playlistFile()));
        }
    }

    /**
     * Builds the playlist from the resources (a podcast entry becomes the feed's episodes) and saves
     * it, so that the next start loads it from its file.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getSimpleName() + "/playlist_0", getString(titleId));
        expander.className = getClass().getName();
        // The built playlist becomes the manager's current one before EXPAND, whose intent carries
        // only resource ids, the file name and the save flag.
        setCurrentPlaylist(expander.build());
        startService(new Intent(actionPrefix() + "action.EXPAND", null, this, manager())
                .putExtra(EXTRA + "FILES_RES_ID", trackArrayIds[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrayIds[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayIds[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayIds[3])
                .putExtra(EXTRA + "FILENAME", playlistFile())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** A tap plays the track: the service takes this playlist and plays the tapped index. */
    @Override
    public void onItemClick(int position) {
        // Rejects RecyclerView.NO_POSITION from a row being removed, and taps that come before a
        // playlist is shown.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        if (audioService == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }
        // From now on the service plays this playlist, and no longer waits to start a downloaded one.
        audioService.setPlaylist(playlist);
        audioService.setStartPlaying(false);
        // The index travels as an extra on the service's play action, and setPlaylist above must
        // come first so it refers to this playlist.
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, position));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Runs after the adapter's cache items; the header and Track info are added only for a
        // real item.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != MENU_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        // Dialog 3 looks the track up; a track gone from a playlist replaced meanwhile ends in the
        // error toast.
        gettingTrackItem = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        // showDialog calls onPrepareDialog on every showing, and that is where the lookup starts.
        showDialog(3);
        return true;
    }

    /** Dialog 2's content view, which a screen may add sections to. */
    View createTrackInfoView() {
        return LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in trackInfoView so the helpers can fill it; onCreateDialog runs once per id
            // until removeDialog, so this view is reused across showings.
            trackInfoView = createTrackInfoView();
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, however dialog 2 is closed.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        // Cancels the running task; resetTrackInfoState and removeDialog(3) then
                        // make the next Track info build a fresh progress dialog.
                        infoTask.cancel(true);
                    }
                    resetTrackInfoState();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refills the views from the fields every time dialog 2 is shown.
            prepareTrackInfoDisplay();
        } else if (id == 3) {
            // Every showing of dialog 3 runs a new lookup for gettingTrackItem.
            lookUpTrackInfo(gettingTrackItem);
        }
    }

    /**
     * Starts the lookup that fits the track: a live stream's status (unless it failed before), an
     * asset's tags, another URL's page title. What cannot be looked up shows the item's own title
     * and description; no item shows the error toast. Outcomes are posted, as dialog 3 is being
     * prepared.
     */
    private void lookUpTrackInfo(final AudioItem item) {
        if (item == null) {
            handler.post(errorToast());
        } else if (item.playerType.isLiveStream()) {
            // A null uri, or the uri whose earlier lookup failed, skips the network and shows the
            // item's own info.
            if (item.uri != null && !item.uri.equals(lastFailedUrl)) {
                RemoteInfoTask task = new RemoteInfoTask(statusCallback(item));
                infoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(ownInfo(item));
            }
        } else if (item.isAsset()) {
            try {
                // The asset path is the screen's simple name, a slash and the item's uri; an asset
                // openFd cannot open, a compressed one included, falls back to the item's own
                // info.
                AssetFileDescriptor file = getAssets().openFd(getClass().getSimpleName() + "/" + item.uri);
                AssetInfoTask task = new AssetInfoTask(tagsCallback(item));
                infoTask = task;
                task.execute(file);
            } catch (IOException e) {
                handler.post(ownInfo(item));
            }
        } else {
            // Start and stop hooks stay empty because dialog 3 already shows progress; only the
            // result matters here.
            HtmlInfoTask task = new HtmlInfoTask(new ProgressCallback() {

                @Override
                public void onProgressStart(ProgressTask source) {
                }

                @Override
                public void onProgressStop(ProgressTask source) {
                }

                @Override
                public void onResult(LoadResult result) {
                    showTrackInfo(item, result);
                }
            });
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows what a lookup found: a page's title or a live stream's song under the item's title and,
     * for a live stream, its figures. A result with nothing shows the item's own title and description.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        // An identity check against LoadResult.empty(), the result that means nothing was found.
        if (result == LoadResult.empty()) {
            ownInfo(item).run();
            return;
        }
        // Dialog 3 is removed, not just dismissed, so the next lookup recreates it.
        removeDialog(3);
        resetTrackInfoState();
        String newline = System.getProperty("line.separator");
        // Only live streams get the figures; for example online 1 with 12 current and 9 unique
        // listeners yields the online line, a line holding 12 and 9, then the peak, max and
        // bitrate lines, each followed by the separator except the last.
        String comment = !item.playerType.isLiveStream() ? ""
                : getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                + getString(R.string.metadata_bitrate, result.bitrate);
        // Example: title Radio One with description Song A becomes Radio One, a blank line, then
        // Song A; an empty description leaves just the title.
        trackInfoTitle = result.getDescription().length() > 0 ? item.title + newline + newline + result.getDescription() : item.title;
        // Artist, album and year are blanked so sections left by an earlier asset lookup are
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = comment;
        trackInfoDescription = item.description;
        // Fills dialog 2's views now if they exist; on the first showDialog(2) they do not, and
        // onPrepareDialog fills them instead.
        prepareTrackInfoDisplay();
        showingTrackInfo = true;
        refreshTrackInfoView();
        showDialog(2);
    }

    /** The lookup is over: no task runs and no track waits for its info. */
    void resetTrackInfoState() {
        infoTask = null;
        // Called once a result is handled and when dialog 3 is cancelled.
        gettingTrackItem = null;
    }

    /** Puts the fields into dialog 2's views; an empty field hides its heading, rule and text. */
    void prepareTrackInfoDisplay() {
        if (trackInfoView == null) {
            // Null until dialog 2 is first created.
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
        showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    void showField(int headingId, int lineId, int textId, String value) {
        // Heading, divider and text share one visibility, so a section shows whole or not at all;
        // null counts as empty.
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Dialog 2 shows the new track's info from its top. */
    void refreshTrackInfoView() {
        if (trackInfoView != null) {
            // Dialog 2 and its view are reused, so without this the previous track's scroll offset
            // would remain.
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Fills the contentAdLayout container of audio_main through AdLoader.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // This layout must hold the recycler and contentAdLayout ids looked up above.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return PARENT_LOOKUP.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics gets the same title string as the toolbar.
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
