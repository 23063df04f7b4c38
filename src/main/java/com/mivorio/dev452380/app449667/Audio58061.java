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

import java.io.IOException;

/**
 * Audio58061's playlist screen. Its playlist manager loads the playlist from the file it saved,
 * or, when there is none fresh, expands it from the resources and saves it. A tap plays a track
 * through AudioService; the context menu's Track info looks the track up behind dialog 3 and
 * shows what was found in dialog 2 (TrackDataCallback, TrackInfoLoadedCallback, TrackInfoRunnable
 * and TrackInfoErrorRunnable fill it through the members below).
 */
public class Audio58061 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /** The assets folder of the asset tracks, and so the start of the playlist's id. */
    private static final String FOLDER = "Audio58061";
    private static final String PLAYLIST_ID = FOLDER + "/playlist_0";
    private static final String PLAYLIST_FILE = "Audio58061_playlist.json";
    private static final String EXTRA = "com.mivorio.dev452380.app449667.PlaylistManager.extra.";
    private static final MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

    private final Handler handler = new Handler();
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    private AudioItem gettingTrackItem;
    private ProgressTask infoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** A live stream whose status lookup failed with -1 or -3 (set by TrackDataCallback): not asked again. */
    volatile String lastFailedUrl;

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** Shows a loaded or expanded playlist, and expands it when no saved one could be loaded. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction().substring(Audio58061_PlaylistManager.getActionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(broadcast) || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                Playlist loaded = Audio58061_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    adapter.setPlaylist(playlist);
                }
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                expandPlaylist();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58061_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio58061);
        recyclerView.setAdapter(adapter);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The managed dialogs, restored after onStart, prepare from these fields.
        if (savedInstanceState != null) {
            lastFailedUrl = savedInstanceState.getString("LastFailedUrl");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            String[] fields = savedInstanceState.getStringArray("TrackInfo");
            if (fields != null) {
                trackInfoTitle = fields[0];
                trackInfoArtist = fields[1];
                trackInfoAlbum = fields[2];
                trackInfoYear = fields[3];
                trackInfoShoutcast = fields[4];
                trackInfoDescription = fields[5];
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playerConnection, BIND_AUTO_CREATE);
        }
        String prefix = Audio58061_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // A load or expansion under way (one started before a rotation) answers with its broadcast.
        if (playlist == null && !Audio58061_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's default maximum age, a day, makes an older file count as stale.
            startService(new Intent(prefix + "action.LOAD", null, this, Audio58061_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
        }
    }

    @Override
    public void onDestroy() {
        // A lookup that ends after the screen is gone must not show its dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("LastFailedUrl", lastFailedUrl);
        bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            bundle.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                    trackInfoYear, trackInfoShoutcast, trackInfoDescription});
        }
    }

    /**
     * Builds the playlist from the resources (a podcast entry becomes the feed's episodes) and saves
     * it, so that the next start loads it from its file.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.Audio58061_activity_title));
        expander.className = getClass().getName();
        Audio58061_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(new Intent(Audio58061_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio58061_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio58061_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio58061_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58061_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58061_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** A tap plays the track: the service takes this playlist and plays the tapped index. */
    @Override
    public void onItemClick(int position) {
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            audioService.setPlaylist(playlist);
            audioService.setStartPlaying(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        // Dialog 3 looks the track up; a track gone from a playlist replaced meanwhile ends in the
        // error toast.
        gettingTrackItem = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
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
            prepareTrackInfoDisplay();
        } else if (id == 3) {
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
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.playerType.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(lastFailedUrl)) {
                RemoteInfoTask task = new RemoteInfoTask(new TrackDataCallback(this, item));
                infoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(new TrackInfoRunnable(this, item));
            }
        } else if (item.isAsset()) {
            try {
                AssetFileDescriptor file = getAssets().openFd(FOLDER + "/" + item.uri);
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                infoTask = task;
                task.execute(file);
            } catch (IOException e) {
                handler.post(new TrackInfoRunnable(this, item));
            }
        } else {
            HtmlInfoTask task = new HtmlInfoTask(new ProgressCallback() {

                @Override
                public void onProgressStart(ProgressTask source) {
                }

                @Override
                public void onProgressStop(ProgressTask source) {
                }

                @Override
                public void onResult(LoadResult result) {
                    if (result == LoadResult.empty()) {
                        new TrackInfoRunnable(Audio58061.this, item).run();
                    } else {
                        showTrackInfo(item, result);
                    }
                }
            });
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows what a lookup found: a page's title or a live stream's song under the item's title and,
     * for a live stream, its figures. A live stream with no status shows the error toast.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        if (result == LoadResult.empty()) {
            resetTrackInfoState();
            new TrackInfoErrorRunnable(this).run();
            return;
        }
        removeDialog(3);
        resetTrackInfoState();
        String newline = System.getProperty("line.separator");
        trackInfoTitle = result.getDescription().length() > 0 ? item.title + newline + newline + result.getDescription() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = !item.playerType.isLiveStream() ? ""
                : getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                + getString(R.string.metadata_bitrate, result.bitrate);
        trackInfoDescription = item.description;
        prepareTrackInfoDisplay();
        showingTrackInfo = true;
        refreshTrackInfoView();
        showDialog(2);
    }

    /** The lookup is over: no task runs and no track waits for its info. */
    void resetTrackInfoState() {
        infoTask = null;
        gettingTrackItem = null;
    }

    /** Puts the fields into dialog 2's views; an empty field hides its heading, rule and text. */
    void prepareTrackInfoDisplay() {
        if (trackInfoView == null) {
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

    private void showField(int headingId, int lineId, int textId, String value) {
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
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
