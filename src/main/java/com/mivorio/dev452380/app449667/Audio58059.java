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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio58059 screen: the tracks of its playlist, which Audio58059_PlaylistManager loads from
 * the saved file, or else expands from the Audio58059_track_* arrays and saves. A tap plays a track
 * through AudioService. A row's Track info shows the progress dialog (3) while the track is looked
 * up; the helpers Audio58059$16..$19 then fill the track-info dialog (2) and show it, or show a
 * toast when dialog 3 has no track to look up.
 */
public class Audio58059 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static final MivorioActivity.ParentLookup PARENT_LOOKUP = new MivorioActivity.ParentLookup();
    private static final String MANAGER = Audio58059_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev452380.app449667.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio58059_playlist.json";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_TRACK_INFO = 6;

    // Dialog 2's fields, set by the helpers; a field left empty hides its section.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    /** A live stream's figures, shown in the dialog's stream section. */
    String infoComment;
    String infoDescription;
    /** Set while dialog 2 shows the fields. */
    boolean showingTrackInfo;
    /** A live stream with no status page (set by Audio58059$16): it is not asked again. */
    volatile String loadErrorMessage;

    private AudioItem lookupItem;
    private ProgressTask lookupTask;
    /** Dialog 2's content; an AlertDialog installs it only when first shown. */
    private View trackInfoView;
    private final Handler handler = new Handler();

    private Playlist playlist;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist received = Audio58059_PlaylistManager.getCurrentPlaylist();
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (received != null) {
                // Loaded or expanded.
                playlist = received;
                adapter.setPlaylist(received);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio58059_activity_title);
        if (savedInstanceState != null) {
            String[] fields = savedInstanceState.getStringArray("TrackInfo");
            infoTitle = fields[0];
            infoArtist = fields[1];
            infoAlbum = fields[2];
            infoYear = fields[3];
            infoComment = fields[4];
            infoDescription = fields[5];
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadErrorMessage = savedInstanceState.getString("LoadErrorMessage");
        }
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio58059);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // A missing file, or one older than a day, is answered with PLAYLIST_NOT_LOADED.
        startService(new Intent(MANAGER + "action.LOAD", null, this, Audio58059_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /** Hands the manager an empty playlist with this screen's id to expand from the arrays and save. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio58059/playlist_0",
                getString(R.string.Audio58059_activity_title));
        expander.className = getClass().getName();
        Audio58059_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Audio58059_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio58059_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio58059_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58059_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58059_track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    public void onStart() {
        super.onStart();
        bound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), connection,
                BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // The file keeps the track being played: the screen that loads it next, after a rotation
        // too, shows the service's current track.
        if (playlist != null && !Audio58059_PlaylistManager.isSavingOrExpanding(this)) {
            Audio58059_PlaylistManager.setCurrentPlaylist(playlist);
            Intent save = new Intent(MANAGER + "action.SAVE", null, this, Audio58059_PlaylistManager.class);
            save.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(save);
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for dialog 2, which Android shows again on the new screen; a lookup is not.
        outState.putStringArray("TrackInfo",
                new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription});
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LoadErrorMessage", loadErrorMessage);
    }

    @Override
    public void onDestroy() {
        if (lookupTask != null) {
            lookupTask.cancel(true);
        }
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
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
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        startService(play);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_TRACK_INFO) {
            // The item id is the track's index, which a list loaded since the menu opened may lack.
            lookupItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(closed).create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (lookupTask != null) {
                        lookupTask.cancel(true);
                    }
                    resetTrackInfoState();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            startLookup(lookupItem);
        }
    }

    private void showSection(int heading, int line, int text, String value) {
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView view = (TextView) trackInfoView.findViewById(text);
        view.setText(value);
        view.setVisibility(visibility);
    }

    /**
     * Looks the track up for dialog 3: a live stream's status, an asset's tags, another URL's page
     * title. The helpers end the lookup; what needs none is posted, to run once dialog 3 shows.
     */
    private void startLookup(final AudioItem item) {
        if (item == null) {
            handler.post(new Audio58059$19(this));
            return;
        }
        if (item.playerType.isLiveStream()) {
            if (item.uri.equals(loadErrorMessage)) {
                handler.post(new Audio58059$18(this, item));
            } else {
                RemoteInfoTask status = new RemoteInfoTask(new Audio58059$16(this, item));
                lookupTask = status;
                status.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                AssetInfoTask tags = new AssetInfoTask(new Audio58059$17(this, item));
                lookupTask = tags;
                tags.execute(asset);
            } catch (IOException e) {
                handler.post(new Audio58059$18(this, item));
            }
        } else {
            HtmlInfoTask page = new HtmlInfoTask(new ProgressCallback() {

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
            lookupTask = page;
            page.execute(item.uri);
        }
    }

    /**
     * Shows a lookup's result: what it found goes under the track's title, and a live stream's
     * figures into the comment. A result with nothing leaves the track's own title and description.
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        if (result == LoadResult.empty()) {
            new Audio58059$18(this, item).run();
            return;
        }
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        resetTrackInfoState();
        refreshTrackInfoView();
        String line = "\n";
        infoTitle = result.getDescription().isEmpty() ? item.title : item.title + line + line + result.getDescription();
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = "";
        if (item.playerType.isLiveStream()) {
            infoComment = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + line + getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners)
                    + line + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + line + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + line + getString(R.string.metadata_bitrate, result.bitrate);
        }
        infoDescription = item.description;
        prepareTrackInfoDisplay();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The lookup is over: its task and track are let go. */
    void resetTrackInfoState() {
        lookupTask = null;
        lookupItem = null;
    }

    /** A track without a title is shown as such. */
    void prepareTrackInfoDisplay() {
        if (TextUtils.isEmpty(infoTitle)) {
            infoTitle = getString(R.string.track_has_no_title);
        }
    }

    /** Dialog 2 is built anew for the next track, with fresh views scrolled to the top. */
    void refreshTrackInfoView() {
        removeDialog(DIALOG_TRACK_INFO);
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
        return getString(R.string.Audio58059_activity_title);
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
