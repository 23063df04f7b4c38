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
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Audio58055 screen: its playlist, which its manager loads from the saved file or else expands
 * from the Audio58055_track_* arrays and saves. A tap plays a track through AudioService. A row's
 * Track info opens the progress dialog (3), which looks the track up; the helpers Audio58055$16..$19
 * then show what was found in the track-info dialog (2), or a toast when there is no track.
 */
public class Audio58055 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static final MivorioActivity.ParentLookup PARENT_LOOKUP = new MivorioActivity.ParentLookup();
    private static final String MANAGER = Audio58055_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev452380.app449667.PlaylistManager.extra.";
    private static final String PLAYLIST_FILE = "Audio58055_playlist.json";
    private static final int MENU_TRACK_INFO = 6;

    // What dialog 2 shows, set by the helpers; an empty field hides its section.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    /** A live stream's figures. */
    String infoComment;
    String infoDescription;
    /** Set while dialog 2 shows the fields. */
    boolean trackInfoReady;
    /** A live stream whose server serves no status (set by Audio58055$16); it is not asked again. */
    volatile String remoteInfoMessage;

    private AudioItem infoItem;
    private ProgressTask infoTask;
    private View trackInfoView;
    private final Handler handler = new Handler();

    private Playlist playlist;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager broadcasts;
    private AudioService audioService;
    private boolean serviceBound;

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

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio58055_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED.
                playlist = Audio58055_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio58055_activity_title);
        if (savedInstanceState != null) {
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoGenre = info[3];
            infoComment = info[4];
            infoDescription = info[5];
            trackInfoReady = savedInstanceState.getBoolean("TrackInfoReady");
            remoteInfoMessage = savedInstanceState.getString("RemoteInfoMessage");
        }
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio58055);
        list.setAdapter(adapter);
        broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(managerReceiver, filter);
        // Without a file of the last day the manager answers PLAYLIST_NOT_LOADED.
        startService(new Intent(MANAGER + "action.LOAD", null, this, Audio58055_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /** The manager expands an empty playlist with this screen's id from the arrays, then saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(this);
        empty.id = "Audio58055/playlist_0";
        empty.title = getString(R.string.Audio58055_activity_title);
        empty.className = getClass().getName();
        Audio58055_PlaylistManager.setCurrentPlaylist(empty.build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio58055_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio58055_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio58055_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58055_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58055_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onStart() {
        super.onStart();
        serviceBound = bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                playerConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Saved with the track the service is at, which a new screen, as after a rotation, loads.
        if (playlist != null && !Audio58055_PlaylistManager.isSavingOrExpanding(this)) {
            Audio58055_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Audio58055_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Dialog 2 comes back with what it showed; a lookup under way is not carried over.
        state.putStringArray("TrackInfo",
                new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription});
        state.putBoolean("TrackInfoReady", trackInfoReady);
        state.putString("RemoteInfoMessage", remoteInfoMessage);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        broadcasts.unregisterReceiver(managerReceiver);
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
        // The service plays this playlist from now on, not one a finished download was to start.
        audioService.setPlaylist(playlist);
        audioService.setStartPlaying(false);
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, position));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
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
        // The item id is the track's index; a list replaced since the menu opened may hold no
        // track there.
        infoItem = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The genre's views, which the shared dialog lacks, follow the album's.
            View album = trackInfoView.findViewById(R.id.album_text);
            ViewGroup fields = (ViewGroup) album.getParent();
            fields.addView(LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio58055, fields, false),
                    fields.indexOfChild(album) + 1);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoReady = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoReady = false;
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
                    stopTrackInfoLookup(Audio58055.this);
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
        if (id == 2 && trackInfoReady) {
            refreshTrackInfo(this);
        } else if (id == 3) {
            lookUp(infoItem);
        }
    }

    /**
     * Dialog 3's lookup: a live stream's status, an asset's tags, or another URL's page title. Its
     * helpers end it; what cannot be looked up is posted, to run once dialog 3 is up.
     */
    private void lookUp(final AudioItem item) {
        if (item == null) {
            handler.post(new Audio58055$19(this));
        } else if (item.playerType.isLiveStream()) {
            if (item.uri.equals(remoteInfoMessage)) {
                handler.post(new Audio58055$18(this, item));
                return;
            }
            RemoteInfoTask task = new RemoteInfoTask(new Audio58055$16(this, item));
            infoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            AssetFileDescriptor file;
            try {
                file = getAssets().openFd(playlist.folder + "/" + item.uri);
            } catch (IOException e) {
                handler.post(new Audio58055$18(this, item));
                return;
            }
            AssetInfoTask task = new AssetInfoTask(new Audio58055$17(this, item));
            infoTask = task;
            task.execute(file);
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
                    onRemoteInfoLoaded(item, result);
                }
            });
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows what a lookup found under the track's title: a live stream's song and figures, or a
     * page's title. With nothing found it shows the track's own title and description.
     */
    void onRemoteInfoLoaded(AudioItem item, LoadResult result) {
        if (result == LoadResult.empty()) {
            new Audio58055$18(this, item).run();
            return;
        }
        removeDialog(3);
        stopTrackInfoLookup(this);
        resetTrackInfoState(this);
        String found = result.getDescription();
        infoTitle = found.isEmpty() ? item.title : item.title + "\n\n" + found;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = item.playerType.isLiveStream() ? streamFigures(result) : "";
        infoDescription = item.description;
        refreshTrackInfo(this);
        trackInfoReady = true;
        showDialog(2);
    }

    /** A live stream's status and figures, one a line. */
    private String streamFigures(LoadResult result) {
        return getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, result.bitrate);
    }

    /** The lookup is over: its task and track are let go. */
    static void stopTrackInfoLookup(Audio58055 screen) {
        screen.infoTask = null;
        screen.infoItem = null;
    }

    /** Puts the fields into dialog 2's views, once it has been built. */
    static void refreshTrackInfo(Audio58055 screen) {
        View view = screen.trackInfoView;
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(screen.infoTitle)
                ? screen.getString(R.string.track_has_no_title) : screen.infoTitle);
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, screen.infoArtist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, screen.infoAlbum);
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showField(view, R.id.genre_heading, R.id.genre_line, R.id.genre_text, screen.infoGenre);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, screen.infoComment);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text, screen.infoDescription);
    }

    private static void showField(View view, int heading, int line, int text, String value) {
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(text);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /** Dialog 2 shows each track from its top. */
    static void resetTrackInfoState(Audio58055 screen) {
        if (screen.trackInfoView != null) {
            screen.trackInfoView.scrollTo(0, 0);
        }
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
        return getString(R.string.Audio58055_activity_title);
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
