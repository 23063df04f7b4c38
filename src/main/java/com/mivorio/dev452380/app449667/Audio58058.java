/*
 * Runs the audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download records, and drives both by sending them intents
 * or calling them directly. Playback changes come back as local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time, title and play/pause updates.
 * PlaylistManagerReceiver swaps in lists that Audio58058_PlaylistManager loads, expands or saves;
 * those lists pass through the manager's static staged playlist. The shared fields playlist,
 * audioService and cacheService can each be null at any moment, so nearly every path checks them,
 * while onStart binds and registers and onStop saves, cancels, unbinds and unregisters.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for the transport buttons and as both row listeners of PlaylistAdapter.
 * The adapter row position is used as the track index everywhere: in onItemClick, in playTrack,
 * and as the context menu item id that onContextItemSelected reads back.
 */
public class Audio58058 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean         initialized = true;
    /**
     * One lookup object shared by every instance of the screen; isParentReachable is its only user
     * here.
     */
    private static MivorioActivity.ParentLookup
                                   parentChecker = new MivorioActivity.ParentLookup();

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context,
                               Intent intent )
        {
        } /* method onReceive */
    }   /* inner class AudioCacheServiceReceiver */

    /**
     * Receives AudioService broadcasts through the LocalBroadcastManager registration made in
     * onStart. LocalBroadcastManager delivers on the main thread, so this receiver may touch views
     * directly; it is unregistered in onStop, so nothing arrives while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context,
                               Intent intent )
        {
            String      action = intent.getAction();
            AudioService.PlaybackState  state;

            // Broadcasts are dropped when the service plays some other list. A list played for
            // another screen therefore never moves this screen's seek bar, title or buttons.
            if ( !isPlayingCurrentPlaylist() )
            {
                return;
            }
            if ( "com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The state arrives as the name of an AudioService.PlaybackState constant. A
                // missing extra makes valueOf throw NullPointerException and an unknown name
                // throws IllegalArgumentException, so senders must use the enum names exactly.
                String      stateName = intent.getStringExtra( "com.mivorio.dev452380.app449667.extra.STATE" );

                intent.getIntExtra( "com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0 );
                state = AudioService.PlaybackState.valueOf( stateName );
                switch ( state )
                {
                    // A new track is loading. The title comes from the service, the pause button
                    // shows, any blinking left from a pause stops, and the bar and text reset to
                    // 0:00 until the first POSITION_CHANGED arrives.
                    case Preparing :
                    {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getTrackTitle() );
                        }
                        updatePlayPauseButtons( true );
                        showCurrentTime();
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    }   /* case */

                    // On stop the progress clears and the play button returns. The title is
                    // blanked only when it holds real text; a null statusText or the no-track
                    // placeholder is left as it is.
                    case Stopped :
                    {
                        resetProgress();
                        updatePlayPauseButtons( false );
                        showCurrentTime();
                        if (    statusText != null
                             && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    }   /* case */

                    // Playing runs the full refresh, which sets the seek bar range from the
                    // duration, fills both time texts and schedules progressRunner to tick once a
                    // second.
                    case Playing :
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons( true );
                        showCurrentTime();
                        break;
                    }   /* case */

                    // Paused makes the current time blink. The next Preparing, Stopped or Playing
                    // broadcast calls showCurrentTime, which stops the blinker and leaves the text
                    // visible.
                    case Paused :
                    {
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    }   /* case */

                    default :
                    {
                        break;
                    }   /* default */

                }   /* switch */
                // Every state change reruns the cache sync, because CacheSyncTask marks the
                // current row PLAYING, STREAMING or PAUSED from the service state. The rows are
                // then redrawn so their highlighting follows at once, and again when the sync
                // reports changes.
                syncCache();
                RecyclerView.Adapter    adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ( "com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // The position extra defaults to 0 when absent. The bar and the text use the same
                // value, so the bar's range must be the one updatePlayerUi set from getDuration
                // for the two to agree.
                if ( seekBar != null )
                {
                    int     pos = intent.getIntExtra( "com.mivorio.dev452380.app449667.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( pos );
                    setCurrentTime( TimeFormat.format( pos ) );
                }
            }
            else
            if ( "com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String      nowPlayingText = intent.getStringExtra( "com.mivorio.dev452380.app449667.extra.NOW_PLAYING_TEXT" );

                // Three cases. An empty or missing text shows the no-track placeholder. A text
                // arriving while the service is stopped blanks a label that holds real text,
                // matching the Stopped case. Any other text is shown as sent.
                if (    nowPlayingText == null
                     || nowPlayingText.length() == 0 )
                {
                     nowPlayingText = getString( R.string.no_track );
                }
                else
                if (    audioService != null
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals( getString( R.string.no_track ) ) )
                {
                     nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else
            if ( "com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else
            if ( "com.mivorio.dev452380.app449667.broadcast.ERROR".equals( action ) )
            {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String  errorMessage = intent.getStringExtra( "com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE" );

                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        } /* method onReceive */
    }   /* inner class AudioServiceReceiver */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context,
                               Intent intent )
        {
            String      action = intent.getAction();

            if ( "com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else
            if ( "com.mivorio.dev452380.app449667.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        } /* method onReceive */
    }   /* inner class SetRingtoneReceiver */

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio58058_PlaylistManager. The new list is not in the intent; it is read from
     * Audio58058_PlaylistManager.getCurrentPlaylist, where the manager stages it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context,
                               Intent intent )
        {
            String      action = intent.getAction();

            if ( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // same is computed against the old list, before playlist is replaced. It is false
                // with no bound service, true when the service holds no list, and otherwise true
                // only when the service list isSamePlaylist as the old one. For example a bound
                // service playing another screen's list gives false, and that service is then left
                // alone below.
                boolean             same = !(    audioService == null
                                              || audioService.getPlaylist() != null
                                                 && !audioService.getPlaylist().isSamePlaylist( playlist ) );
                // Both modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to the current list's values. Copying them onto the staged list keeps
                // the user's choice across a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist            staged = Audio58058_PlaylistManager.getCurrentPlaylist();

                if ( staged != null )
                {
                    playlist = staged;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // The new list is matched to the service's current track and handed over
                    // before the adapter redraws, so the row highlighting uses the synced current
                    // index.
                    syncServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // The loaded list is written back through the manager; the PLAYLIST_EXPANDED
                    // branch below has no such step.
                    savePlaylist();
                    if ( same )
                    {
                        // same can only be true with a bound service, so audioService is non-null
                        // here.
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A paused track of this list gets its blinking time back after the refresh,
                    // so the paused look survives the reload.
                    if (    audioService != null
                         && isPlayingCurrentPlaylist()
                         && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }   /* if ( staged != null ) */
            }
            else
            if ( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // that answer returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // The same swap as PLAYLIST_LOADED, but with no savePlaylist call and no player
                // refresh; the expand request already carries SAVE_AFTER_EXPANDING. The refresh
                // animation stops here even when nothing was staged.
                boolean             same = !(    audioService == null
                                              || audioService.getPlaylist() != null
                                                 && !audioService.getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist            staged = Audio58058_PlaylistManager.getCurrentPlaylist();

                if ( staged != null )
                {
                    playlist = staged;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if ( same )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }   /* if ( staged != null ) */
                stopRefreshAnimation();
            }
            else if ( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status arrives as a PlaylistStatus name, and valueOf throws for a name
                // outside that enum. Only ERROR_EXPANDING needs handling here, to stop the refresh
                // animation that expandPlaylist started.
                String  sStatus = intent.getStringExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS" );

                if ( sStatus != null )
                {
                    PlaylistStatus  status = PlaylistStatus.valueOf( sStatus );

                    switch ( status )
                    {
                        case ERROR_EXPANDING :
                        {
                            stopRefreshAnimation();
                            break;
                        }   /* case */

                        default :
                        {
                            break;
                        }   /* default */

                    }   /* switch */
                }   /* if ( sStatus != null ) */
            }
        } /* method onReceive */
    }   /* inner class PlaylistManagerReceiver */

    /**
     * Reconciles each row's cache record with the cache settings, the files on disk and the
     * service's playback state, off the main thread. Its Boolean result says whether any record
     * was written. It reads the activity's fields directly, so activity must be set before
     * execute, as syncCache does.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Void, Boolean>
    {
        Audio58058  activity;

        @Override
        protected final Boolean doInBackground( Object[] params )
        {
            // Turns true on any write to the cache service; onPostExecute redraws the rows only
            // then.
            boolean     anyChanged = false;

            if ( activity.playlist == null || activity.cacheService == null )
            {
                if ( activity.playlist != null )
                {
                    AudioCacheService   cacheService = activity.cacheService;

                }   /* if ( activity.playlist != null ) */
            }
            else
            {   /* activity.playlist != null && activity.cacheService != null */
                // Both settings are read once per run, so a setting changed during a run takes
                // effect on the next sync.
                boolean     cacheEnabled = CacheSettings.isCacheEnabled();
                boolean     cacheOnQueue = CacheSettings.isQueueEnabled();
                AudioItem   item;
                CacheItem   cacheItem;
                CacheItem.CacheState    state;
                String      uri;
                boolean     currentTrack;
                boolean     preloaded;

                // With no playback service bound, no row is given a playing state; only the
                // download records are checked.
                if ( activity.audioService == null )
                {
                    int         count = activity.playlist.size();

                    // isCancelled is tested before each item, so cancel( true ) from onStop ends
                    // the loop between items.
                    for ( int i = 0; i < count && !isCancelled(); ++i )
                    {
                        item = activity.playlist.getItem( i );
                        if ( item == null )
                        {
                            continue;
                        }
                        uri = item.uri;
                        // Items without a cache record need no change.
                        if ( !activity.cacheService.containsItem( uri ) )
                        {
                            continue;
                        }   /* if ( !activity.cacheService.containsItem( uri ) ) */
                        cacheItem = activity.cacheService.getCacheItem( uri );
                        // A pinned item stays complete only while caching is enabled and its file
                        // still exists; in any other case it is marked not complete.
                        if ( cacheItem.downloaded )
                        {   /* item has been pinned, so user explicitly downloaded */
                            if ( cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) )
                            {
                                continue;
                            }
                            activity.cacheService.setComplete( uri, false );
                        }   /* if ( cacheItem.downloaded ) */
                        else
                        {
                            // Records that are not pinned matter only in the DOWNLOADED state.
                            // They stay complete while caching is on and the file exists, and fall
                            // back to NONE otherwise.
                            if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                            {
                                continue;
                            }
                            preloaded = cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName );
                            if ( preloaded )
                            {
                                activity.cacheService.setComplete( uri, true );
                            }
                            else
                            {
                                activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                            }
                        }   /* else [ !cacheItem.downloaded ] */
                        // Every item reaching this line counts as a change, even when setComplete(
                        // uri, true ) writes the state it already had.
                        anyChanged = true;
                    }   /* for ( i ) */
                }   /* if ( activity.audioService == null ) */
                else
                {   /* activity.playlist != null && activity.cacheService != null && activity.audioService != null */
                    // When the service plays another list, currentItem is AudioItem.empty(). Every
                    // status update below also needs samePlaylist, so in that case no row of this
                    // list is marked playing or paused.
                    boolean     samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem   currentItem = ( samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty() );
                    int         count = activity.playlist.size();

                    for ( int i = 0; i < count && !isCancelled(); ++i )
                    {
                        item = activity.playlist.getItem( i );
                        if ( item == null )
                        {
                            continue;
                        }
                        uri = item.uri;
                        currentTrack = item.isSameAs( currentItem );
                                                /* account for if it exists in local cache */
                        if ( activity.cacheService.containsItem( uri ) )
                        {
                            cacheItem = activity.cacheService.getCacheItem( uri );
                            // Same pinned-file rule as the branch above, but here a change is
                            // counted only when the record is actually rewritten.
                            if ( cacheItem.downloaded )
                            {   /* item has been pinned, so user explicitly downloaded */
                                if ( !( cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) ) )
                                {
                                    activity.cacheService.setComplete( uri, false );
                                    anyChanged = true;
                                }
                            }   /* if ( cacheItem.downloaded ) */
                            else
                            if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {   /* file was downloaded for caching, so account for the cache settings */
                                // Same DOWNLOADED rule as the branch above: complete if the file
                                // is present with caching on, NONE otherwise.
                                preloaded = cacheEnabled && activity.isCachedFilePresent( cacheItem.fileName );
                                if ( preloaded )
                                {
                                    activity.cacheService.setComplete( uri, true );
                                }
                                else
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                                anyChanged = true;
                            }   /* else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) */
                            state = cacheItem.state;
                            if (    cacheOnQueue
                                 && state == CacheItem.CacheState.QUEUED )
                            {
                                // With queue caching on, a QUEUED record starts its download here,
                                // but only for a downloadable item that is not a live stream.
                                if (    item.isDownloadable()
                                     && !item.playerType.isLiveStream() )
                                {
                                    activity.cacheService.downloadFile( item.uri );
                                }
                            }   /* if ( cacheOnQueue ) */
                            else
                            if (    (    state == CacheItem.CacheState.PLAYING
                                      || state == CacheItem.CacheState.STREAMING )
                                 && (    !samePlaylist
                                      || !currentTrack ) )
                            {   /* record not playing */
                                // A record left as PLAYING or STREAMING by a row that is no longer
                                // current, or by a list the service no longer plays, becomes
                                // STOPPED. For example after a skip from row 2 to row 3 the row 2
                                // record is stopped here and row 3 is marked just below.
                                activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                anyChanged = true;
                            }
                        }   /* if ( activity.cacheService.containsItem( uri ) ) */
                                                /* account for current track */
                        if (    samePlaylist
                             && currentTrack
                             && activity.audioService.isPlaying() )
                        {   /* record currently playing */
                            // The current row of this list gets its live status whether or not it
                            // has a cache record: STREAMING when the service streams it, PLAYING
                            // otherwise.
                            activity.cacheService.setStatus( uri, ( activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING ) );
                            anyChanged = true;
                        }   /* if ( activity.audioService.isPlaying() ) */
                        else
                        if (    samePlaylist
                             && currentTrack
                             && activity.audioService.isPaused() )
                        {   /* record paused */
                            // A paused current row is marked PAUSED; a current row that is neither
                            // playing nor paused keeps whatever status was set above.
                            activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                            anyChanged = true;
                        }   /* else if ( activity.audioService.isPaused() ) */
                    }   /* for ( i ) */
                }   /* else [ activity.playlist != null && activity.cacheService != null && activity.audioService != null ] */
            }   /* else [ activity.playlist != null && activity.cacheService != null ] */

            return anyChanged;
        } /* method doInBackground */

        @Override
        protected final void onPostExecute( Boolean anyChanged )
        {
            // Runs on the main thread and redraws only when the run finished uncancelled and wrote
            // something.
            if (    !isCancelled()
                 && anyChanged
                 && activity.recyclerView != null )
            {
                RecyclerView.Adapter    adapter = activity.recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        } /* method onPostExecute */

        @Override
        protected final void onCancelled()
        {
        } /* method onCancelled */
    }   /* inner class CacheSyncTask */

    /**
     * -1 means the app id has not been looked up yet.
     */
    int                         appId = -1;
    /**
     * Group id of a sound request waiting on a permission step (1 ringtone, 2 notification, 3
     * alarm), or -1 for none. It is carried through the write-settings screen and the storage
     * permission request and reset to -1 when the request ends.
     */
    private int                 pendingRequestCode = -1;
    /**
     * Row index for that waiting request, or -1. onActivityResult resumes the request only when
     * both fields are set.
     */
    private int                 pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType          playerType = PlayerType.STREAM;
    private int                 toolbarColor;
    /**
     * Mirror of the title text. setTrackTitle sets it even when no title view exists, it is saved
     * and restored with the instance state, and several checks compare it with the no-track
     * placeholder.
     */
    private String              statusText;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace its text instead of
     * queueing new toasts.
     */
    private Toast               toast = null;
    /**
     * Tint for the transport buttons, title and time texts; applyThemeColors replaces it, and the
     * initial value remains only when no toolbar theme or swatch gives one.
     */
    private int                 accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the theme and the accent.
     */
    private int                 iconColor = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean             serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so a second onStart does
     * not bind again. onStop unbinds both connections when either flag is set.
     */
    private boolean             bindRequested = false;
    /**
     * These switches gate the matching context menu entries and their handlers: ringtone,
     * notification, alarm and share for a row.
     */
    private boolean             ringtoneAllowed = true;
    private boolean             notificationAllowed = true;
    private boolean             alarmAllowed = true;
    private boolean             shareAllowed = true;
    private boolean             shareMenuAllowed = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while registered. onStart creates and registers it, onStop unregisters and
     * clears it, and the null test keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver
                                audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio58058.PlaylistManagerReceiver
                                playlistReceiver;
    /**
     * Visibility the blinker applies on its next tick; it flips every tick.
     */
    private boolean             blinkOn = false;
    /**
     * Built with the activity on the main thread, so runnables posted to it, such as those from
     * showTrackInfo, run where views may be touched.
     */
    private final Handler       handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int                 displayRotation = -1;
    /**
     * Row to start once both the list and the service are ready, taken from the AutoPlayTrack
     * launch extra, or -1 for none. onServiceConnected or refreshList consumes it and resets it.
     */
    private int                 autoPlayTrack = -1;
    /**
     * The list this screen shows. Loads and expansions replace it, onServiceConnected may swap in
     * the service's own copy, and it is null until a list exists.
     */
    private Playlist            playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Broadcasts and clicks
     * can arrive before binding completes, so every use checks it.
     */
    private AudioService        audioService;
    private ServiceConnection   serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name,
                                        IBinder binder )
        {
            Playlist    playlist;

            // The service comes through the binder's serviceRef; the checks below allow for get()
            // giving null.
            audioService = ( AudioService ) ( ( ServiceBinder ) binder ).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the lists are reconciled, so it reflects whether the
            // service already plays this screen's list.
            updatePlayerUi();
            if (    audioService != null
                 && isPlayingCurrentPlaylist()
                 && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            if (    Audio58058.this.playlist != null
                 && audioService != null )
            {
                playlist = audioService.getPlaylist();
                if (    playlist == null
                     || playlist.size() == 0 )
                {   /* first time playing this or new list, so load it into audioService */
                    audioService.setPlaylist( Audio58058.this.playlist );
                    audioService.startIndex = 0;
                    audioService.setStartPlaying( false );
                }
                else if ( Audio58058.this.playlist.isSamePlaylist( playlist ) )
                {   /* same list, so take over the service's copy */
                    Audio58058.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setStartPlaying( false );
                    // The service's copy carries its current index and state, so the adapter is
                    // pointed at it to highlight the playing row. A service holding a different
                    // list is left untouched by this method and keeps playing it.
                    PlaylistAdapter adapter_ = (PlaylistAdapter) recyclerView.getAdapter();

                    if ( adapter_ != null )
                    {
                        adapter_.setPlaylist( playlist );
                    }
                }   /* else if ( Audio58058.this.playlist.isSamePlaylist( playlist ) ) */
                // A launch request for a specific row wins over a pending start at row 0, and each
                // is tried once. When no list exists yet this block is skipped and both stay set
                // for refreshList to use when the list arrives.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }   /* if ( autoPlayTrack >= 0 ) */
                else
                if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }   /* if ( Audio58058.this.playlist != null  && audioService != null ) */
                                                /* re-sync */
            updateShuffleIndicator( getShuffleMode() );
            // The indicators are redrawn now that the service is known, since the mode getters can
            // fall back to its values.
            updateRepeatIndicator( getRepeatMode() );
        } /* method onServiceConnected */

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Only the bound flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        } /* method onServiceDisconnected */
    };

    /**
     * Bound cache service or null. CacheSyncTask, the adapter and the cache menu actions use it;
     * while it is null those actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService   cacheService;
    private ServiceConnection   cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name,
                                        IBinder binder )
        {
            cacheService = ( AudioCacheService ) ( ( ServiceBinder ) binder ).serviceRef.get();
            cacheBound = true;
            // Both cache data files are set up before the first syncCache call, so that sync runs
            // against them.
            cacheService.switchCache( "audio_cache.dat" );
            cacheService.preload( "Audio58058_cache.dat" );
            syncCache();
            // An adapter created before the cache service was bound gets it here; refreshList
            // passes it to adapters created later.
            if ( recyclerView.getAdapter() != null )
            {
                ( ( PlaylistAdapter ) recyclerView.getAdapter() ).setCacheService( cacheService );
            }
        } /* method onServiceConnected */

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // The pending cacheRequest is dropped with the connection, while cacheService keeps
            // its reference.
            cacheBound = false;
            cacheRequest = null;
        } /* method onServiceDisconnected */
    };
    private boolean             cacheBound;
    /**
     * Latest sync task. Each syncCache call replaces it with a new one, and onStop cancels the one
     * held here.
     */
    private Audio58058.CacheSyncTask
                                cacheTask;

    /**
     * Runs a CacheSyncTask for the rows.
     */
    private void syncCache()
    {
        // A new task is built for every sync because an AsyncTask instance can be executed only
        // once; activity must be set before execute since doInBackground reads it at once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    } /* method syncCache */
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View                trackInfoView;
    /**
     * Scroll offset of the details, saved with the instance state and reapplied when dialog 2 is
     * prepared; each new result sets it to 0.
     */
    int         trackInfoScrollY;
    /**
     * Texts shown in dialog 2, all saved and restored with the instance state; an empty or null
     * text hides its section.
     */
    String      trackInfoTitle;
    String      trackInfoAlbum;
    String      trackInfoArtist;
    String      trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog( 3 ), saved in the
     * instance state so onCreate knows a lookup was under way, and cleared when the lookup ends or
     * is cancelled.
     */
    AudioItem   pendingItem;
    /**
     * The running details lookup; cancelling dialog 3 or destroying the activity cancels it.
     */
    ProgressTask    infoTask;
    /**
     * Live-stream address that isNewUrl rejects, kept across recreation; volatile makes a write
     * from one thread visible to the others at once.
     */
    volatile String lastFailedUrl;

    /**
     * Set when row 0 should start once the list and the service are both ready; refreshList and
     * onServiceConnected clear it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only when needRefreshAction was true during onCreateOptionsMenu.
     */
    private MenuItem            refreshMenuItem;
    /**
     * True when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it. Saved under StartProgressWhenActionReady.
     */
    private boolean             progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set when the list is built by expansion.
     */
    private boolean             needRefreshAction;
    /**
     * True while dialog 2 should be showing; saved so that after recreation the dialog is refilled
     * from the restored fields.
     */
    boolean                     showingTrackInfo;
    /**
     * True when Playlist.isExpandable says the track arrays need expanding; the list is then
     * loaded, expanded and saved through Audio58058_PlaylistManager instead of being built in
     * place.
     */
    private boolean             playlistExpandable;
    private CacheRequest        cacheRequest;
    /**
     * updatePlayerUi looks this up again on each call, and onStop nulls it, so a fresh view is
     * used after a restart.
     */
    private SeekBar             seekBar;
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private TextView            titleView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    /**
     * The runnable flips the current time's visibility each time the Blinker runs it.
     * showCurrentTime stops the Blinker and forces the text visible, so the text cannot stay
     * hidden after an odd number of ticks.
     */
    private Blinker             blinker = new Blinker( new Runnable()
                                                        {
                                                            @Override
                                                            public final void run()
                                                            {
                                                                if ( currentTimeView != null )
                                                                {
                                                                    currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                                                                    blinkOn = !blinkOn;
                                                                }   /* if ( currentTimeView != null ) */
                                                            } /* method run */

                                                        }   /* anonymous Runnable */
                                                       );
    /**
     * Updates the bar and time once, then reposts itself every 1000 ms as long as the service
     * reports playing, so it stops by itself after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable            progressRunner =
        new Runnable()
        {
            @Override
            public final void run()
            {
                if ( audioService != null )
                {
                    if ( seekBar != null )
                    {
                        int         pos = audioService.getPosition();

                        if ( pos != -1 )
                        {
                            seekBar.setProgress( pos );
                            setCurrentTime( TimeFormat.format( pos ) );
                        }   /* if ( pos != -1 ) */
                        else
                        {
                            seekBar.setProgress( pos );
                            setCurrentTime( "0:00" );
                        }   /* else [ pos == -1 ] */
                        if ( audioService.isPlaying() )
                        {
                            seekBar.postDelayed( progressRunner, 1000 );
                        }
                    }   /* if ( seekBar != null ) */
                }   /* if ( audioService != null ) */
            } /* method run */

        }   /* anonymous class progressRunner */;

    /**
     * Routes every transport control. Play, pause and stop need a bound service; prev and next
     * fall back to the shown list; the two indicators work without a service.
     */
    @Override
    public void onClick( View v )
    {
        if ( v == null )
        {
            return;
        }
        int         id = v.getId();

        if ( id == R.id.play )
        {
            // The shown list is pushed to the service first, so play always starts this screen's
            // list, at its current index, or 0 when there is no list.
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                Intent  intent = new Intent( audioService.getPlayAction(),
                                             null,
                                             this,
                                             audioService.getClass() );

                intent.putExtra( "com.mivorio.dev452380.app449667.extra.TRACK_INDEX", ( playlist == null ? 0 : playlist.getCurrentIndex() ) );
                intent.putExtra( "com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0 );
                startService( intent );
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent  intent = new Intent( audioService.getPauseAction(),
                                             null,
                                             this,
                                             audioService.getClass() );

                startService( intent );
            }
        }
        else
        if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent  intent = new Intent( audioService.getStopAction(),
                                             null,
                                             this,
                                             audioService.getClass() );

                startService( intent );
            }
        }
        else
        if ( id == R.id.prev )
        {
            // When the service plays this list it moves the track itself and reports back by
            // broadcast. Otherwise only the shown list's current index moves and the rows redraw,
            // so a track can be picked without starting sound.
            if ( isPlayingCurrentPlaylist() )
            {
                Intent  intent = new Intent( audioService.getPrevAction(),
                                             null,
                                             this,
                                             audioService.getClass() );

                startService( intent );
            }
            else    /* if ( isPlayingCurrentPlaylist() ) */
            if ( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter    adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            } /* if ( playlist != null ) */
            else    /* if ( playlist != null ) */
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            } /* if [ playlist == null ) */
        }
        else
        if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                Intent  intent = new Intent( audioService.getNextAction(),
                                             null,
                                             this,
                                             audioService.getClass() );

                startService( intent );
            }
            else    /* if ( isPlayingCurrentPlaylist() ) */
            if ( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter    adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            } /* if ( playlist != null ) */
            else    /* if ( playlist != null ) */
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            } /* if [ playlist == null ) */
        }
        else
        if ( id == R.id.indicator_shuffle )
        {
            Playlist.PlaybackOrder  existing = getShuffleMode();

            // Any order other than SEQUENTIAL switches to SEQUENTIAL.
            if ( existing == Playlist.PlaybackOrder.SEQUENTIAL )
            {
                setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else
        if ( id == R.id.indicator_repeat )
        {
            Playlist.RepeatMode existing = getRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast naming the new
            // mode.
            switch ( existing )
            {
                case OFF :
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                }   /* case */

                case ONE_TRACK :
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                }   /* case */

                case ALL_TRACKS :
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                }   /* case */

                default :
                {
                    break;
                }   /* default */

            }   /* switch */
        }
    } /* method onClick */

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } /* method onBackPressed */

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and its item dropped before the activity goes away; a recreated
        // activity gets the item back only from the state onSaveInstanceState already stored.
        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } /* method onDestroy */

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    } /* method isToolbarEnabled */

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored and canWriteSettings is asked again. If writing is
        // now allowed and a request is waiting, it moves on to the storage step; otherwise the
        // waiting request is dropped.
        if ( requestCode == 50 )
        {   /* returning from the write settings screen */
            if ( canWriteSettings() )
            {
                if (    pendingRequestCode != -1
                     && pendingTrackIndex != -1 )
                {
                    requestStoragePermissionForSound( pendingRequestCode, pendingTrackIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } /* if ( requestCode == 50 ) */
        super.onActivityResult( requestCode, resultCode, data );
    } /* method onActivityResult */

    /**
     * Builds the managed dialogs. Each one is built once here and reused until removeDialog is
     * called for its id, while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog      dialog;

        switch ( id )
        {
            case    2 : /* show track info */
            {
                // OK and cancel both clear showingTrackInfo, so the dialog is not refilled after
                // the next recreation.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                             .setTitle( R.string.track_info_dialog_title )
                             .setView( trackInfoView )
                             .setPositiveButton( android.R.string.ok,
                                                 new DialogInterface.OnClickListener()
                                                 {
                                                     @Override
                                                     public final void onClick( DialogInterface dialogInterface,
                                                                                int which )
                                                     {
                                                         showingTrackInfo = false;
                                                     } /* method onClick */

                                                 }    /* anonymous OnClickListener */
                             )
                             .setOnCancelListener( new DialogInterface.OnCancelListener()
                                                   {
                                                       @Override
                                                       public final void onCancel( DialogInterface dialogInterface )
                                                       {
                                                           showingTrackInfo = false;
                                                       } /* method onCancel */

                                                   }    /* anonymous OnCancelListener */
                             )
                             .create();
                break;
            }   /* case */

            case    3 : /* getting track info */
            {
                ProgressDialog  progressDialog = new ProgressDialog( this );

                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the wait aborts the lookup and removes dialog 3, so the next
                // showDialog( 3 ) builds a fresh one. With no task running, cancelling does
                // nothing more.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                                                    {
                                                        @Override
                                                        public final void onCancel( DialogInterface dialogInterface )
                                                        {
                                                            if ( infoTask != null )
                                                            {
                                                                infoTask.cancel( true );
                                                                infoTask = null;
                                                                pendingItem = null;
                                                                removeDialog( 3 );
                                                            }
                                                        } /* method onCancel */

                                                    }   /* anonymous OnCancelListener */
                );
                break;
            }   /* case */

            default :
            {
                dialog = super.onCreateDialog( id );
                break;
            }   /* default */

        }   /* switch */

        return dialog;
    } /* method onCreateDialog */

    /**
     * Fills dialog 2 from the trackInfo fields. For dialog 3 it starts the lookup whose result
     * later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog( int id,
                                    Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case    2 : /* show track info */
            {
                // Each section's heading, divider line and text are shown together when its text
                // is non-empty and hidden together otherwise. For example, a track with an artist
                // but no album shows the artist section and hides the album section.
                if (    showingTrackInfo
                     && trackInfoView != null )
                {
                    TextView    titleView = ( TextView ) trackInfoView.findViewById( R.id.title_text );

                    if ( titleView != null )
                    {
                        // An empty title is not hidden; it falls back to the track_has_no_title
                        // text.
                        titleView.setText( trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString( R.string.track_has_no_title ) : trackInfoTitle );
                    }

                    View        artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View        artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView    artistText = ( TextView ) trackInfoView.findViewById( R.id.artist_text );

                    if (    trackInfoArtist != null
                            && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.VISIBLE );
                        }   /* if ( artistHeading != null ) */
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.VISIBLE );
                        }   /* if ( artistLine != null ) */
                        if ( artistText != null )
                        {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }   /* if ( artistText != null ) */
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility( View.GONE );
                        }   /* if ( artistHeading != null ) */
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility( View.GONE );
                        }   /* if ( artistLine != null ) */
                        if ( artistText != null )
                        {
                            artistText.setVisibility( View.GONE );
                        }   /* if ( artistText != null ) */
                    }   /* else [ trackInfoArtist == null ] */

                    View        albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View        albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView    albumText = ( TextView ) trackInfoView.findViewById( R.id.album_text );

                    if (    trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.VISIBLE );
                        }   /* if ( albumHeading != null ) */
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.VISIBLE );
                        }   /* if ( albumLine != null ) */
                        if ( albumText != null )
                        {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }   /* if ( albumText != null ) */
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility( View.GONE );
                        }   /* if ( albumHeading != null ) */
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility( View.GONE );
                        }   /* if ( albumLine != null ) */
                        if ( albumText != null )
                        {
                            albumText.setVisibility( View.GONE );
                        }   /* if ( albumText != null ) */
                    }   /* else [ trackInfoAlbum == null ] */

                    View        yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View        yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView    yearText = ( TextView ) trackInfoView.findViewById( R.id.year_text );

                    if (    trackInfoYear != null
                            && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.VISIBLE );
                        }   /* if ( yearHeading != null ) */
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.VISIBLE );
                        }   /* if ( yearLine != null ) */
                        if ( yearText != null )
                        {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }   /* if ( yearText != null ) */
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility( View.GONE );
                        }   /* if ( yearHeading != null ) */
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility( View.GONE );
                        }   /* if ( yearLine != null ) */
                        if ( yearText != null )
                        {
                            yearText.setVisibility( View.GONE );
                        }   /* if ( yearText != null ) */
                    }   /* else [ trackInfoYear == null ] */

                    View        relayHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View        relayLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView    relayText = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );

                    if (    trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0 )
                    {
                        if ( relayHeading != null )
                        {
                            relayHeading.setVisibility( View.VISIBLE );
                        }   /* if ( relayHeading != null ) */
                        if ( relayLine != null )
                        {
                            relayLine.setVisibility( View.VISIBLE );
                        }   /* if ( relayLine != null ) */
                        if ( relayText != null )
                        {
                            relayText.setText( trackInfoShoutcast );
                            relayText.setVisibility( View.VISIBLE );
                        }   /* if ( relayText != null ) */
                    }
                    else
                    {
                        if ( relayHeading != null )
                        {
                            relayHeading.setVisibility( View.GONE );
                        }   /* if ( relayHeading != null ) */
                        if ( relayLine != null )
                        {
                            relayLine.setVisibility( View.GONE );
                        }   /* if ( relayLine != null ) */
                        if ( relayText != null )
                        {
                            relayText.setVisibility( View.GONE );
                        }   /* if ( relayText != null ) */
                    }   /* else [ trackInfoShoutcast == null ] */

                    View        descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View        descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView    descriptionText = ( TextView ) trackInfoView.findViewById( R.id.description_text );

                    if (    trackInfoDescription != null
                            && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }   /* if ( descriptionHeading != null ) */
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }   /* if ( descriptionLine != null ) */
                        if ( descriptionText != null )
                        {
                            descriptionText.setText( trackInfoDescription );
                            descriptionText.setVisibility( View.VISIBLE );
                            final ScrollView    scroll = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );

                            if ( scroll != null )
                            {
                                // The scroll is posted so it runs after the current pass, once the
                                // new text is in place. The offset is restored only when a
                                // description is shown.
                                scroll.post( new Runnable()
                                             {
                                                 @Override
                                                 public final void run()
                                                 {
                                                     scroll.scrollTo( 0, trackInfoScrollY );
                                                 }
                                             }
                                );
                            }
                        }   /* if ( descriptionText != null ) */
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility( View.GONE );
                        }   /* if ( descriptionHeading != null ) */
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility( View.GONE );
                        }   /* if ( descriptionLine != null ) */
                        if ( descriptionText != null )
                        {
                            descriptionText.setVisibility( View.GONE );
                        }   /* if ( descriptionText != null ) */
                    }   /* else [ trackInfoDescription == null ] */
                }   /* if ( showingTrackInfo && trackInfoView != null ) */
                break;
            }   /* case */

            case    3 : /* getting track info */
            {
                // Showing dialog 3 is what starts a lookup: each time it is prepared, a task for
                // pendingItem is created and kept in infoTask.
                AudioItem   item = pendingItem;

                if ( item != null )
                {
                    if ( item.playerType.isLiveStream() )
                    {
                        // A live stream whose address equals lastFailedUrl is not fetched again; the
                        // dialog shows the item's own data instead.
                        if ( isNewUrl( item.uri ) )
                        {
                            pendingItem = item;
                            // The remote lookup gets the address as its only parameter. infoTask
                            // keeps it so cancelling dialog 3, or onDestroy, can stop it.
                            TrackLookupCallback callback = new TrackLookupCallback( this, item );
                            RemoteInfoTask      task = new RemoteInfoTask( callback );

                            infoTask = task;
                            task.execute( new String[] { item.uri } );
                        }   /* if ( isNewUrl( item.uri ) ) */
                        else
                        {
                            // LoadResult.empty() makes fillTrackInfo use only the item's own title
                            // and description.
                            showTrackInfo( item, LoadResult.empty() );
                        }
                    }   /* if ( item.playerType.isLiveStream() ) */
                    else
                    {
                        pendingItem = item;
                        AssetLoadCallback   callback = new AssetLoadCallback( this, item );

                        // Items that are not live streams split into packaged assets, read through
                        // an AssetFileDescriptor, and everything else, whose address goes to
                        // HtmlInfoTask.
                        if ( item.isAsset() )
                        {
                            AssetInfoTask   task = new AssetInfoTask( new TrackInfoReadyCallback( this, item ) );

                            infoTask = task;
                            try
                            {
                                String      uri = item.uri;
                                // Asset items are opened relative to the playlist folder when one
                                // is set; for example, folder "music" and uri "a.mp3" give
                                // "music/a.mp3". A lookup restored before the list has loaded
                                // takes the folder that the list's id gives.
                                String      folder = ( playlist != null ? playlist.folder : "Audio58058" );

                                if (    folder != null
                                     && !"".equals( folder ) )
                                {
                                    uri = folder + "/" + uri;
                                }
                                task.execute( new AssetFileDescriptor[] { getAssets().openFd( uri ) } );
                            }   /* try */
                            catch ( IOException e )
                            {
                                // When the asset cannot be opened no task runs: the lookup state
                                // is cleared and a ShowTrackInfoRunnable for the item is posted
                                // instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if ( handler != null )
                                {
                                    handler.post( new ShowTrackInfoRunnable( this, item ) );
                                }   /* on error opening asset file */
                            }
                        }   /* if ( item.isAsset() */
                        else
                        {   /* local file or URI */
                            HtmlInfoTask    task = new HtmlInfoTask( callback );

                            infoTask = task;
                            task.execute( new String[] { item.uri } );
                        }
                    }
                }
                else
                {
                    // With no item to look up, a TrackInfoErrorRunnable is posted instead.
                    if ( handler != null )
                    {
                        handler.post( new TrackInfoErrorRunnable( this ) );
                    }
                }
                break;
            }   /* case */

            default:
            {
            }   /* default */

        }   /* switch */
    } /* method onPrepareDialog */

    /**
     * Builds the share text. The title comes first, then in parentheses whichever of album, artist
     * and year exist, joined by commas, then the address when showsUrl is true. For example title
     * Song with artist Band and nothing else gives Song (Band). An item without a title gives its
     * address alone, and a null item an empty body; the body always goes through the listening_to
     * format.
     */
    private String formatNowPlaying( AudioItem item )
    {
        String      nowPlaying = "";

        if ( item != null )
        {
            if (    item.title != null
                 && item.title.length() > 0 )
            {
                String      album = item.album;
                String      artist = item.artist;
                String      year = item.year;
                boolean     hasAlbum = album != null && album.length() > 0;
                boolean     hasArtist = artist != null && artist.length() > 0;
                boolean     hasYear = year != null && year.length() > 0;

                nowPlaying = item.title;
                if (    hasAlbum
                        || hasArtist
                        || hasYear )
                {
                    nowPlaying += " (";

                    if ( hasAlbum )
                    {
                        nowPlaying += album;
                        if ( hasArtist )
                        {
                            nowPlaying += ", " + artist;
                        }   /* if ( hasArtist ) */
                        if ( hasYear )
                        {
                            nowPlaying += ", " + year;
                        }   /* if ( hasYear ) */
                    }   /* if ( hasAlbum ) */
                    else
                    if ( hasArtist )
                    {
                        nowPlaying += artist;
                        if ( hasYear )
                        {
                            nowPlaying += ", " + year;
                        }   /* if ( hasYear ) */
                    }   /* if ( hasArtist ) */
                    else
                    if ( hasYear )
                    {
                        nowPlaying += year;
                    }   /* if ( hasYear ) */

                    nowPlaying += ")";
                }   /* if ( hasAlbum || hasArtist || hasYear ) */
                                                /* append the source URI where the item has one */
                if ( item.showsUrl() )
                {
                    if ( nowPlaying.length() > 0 )
                    {
                        nowPlaying += " ";
                    }   /* if ( nowPlaying.length() > 0 ) */

                    nowPlaying += item.uri;
                }
            }   /* if ( item.title != null && item.title.length() > 0 ) */
            else
            if (    item.uri != null
                 && item.uri.length() > 0 )
            {   /* nameless item */
                nowPlaying = item.uri;
            }
        }   /* if ( item != null ) */

        return getString( R.string.listening_to, nowPlaying );
    } /* method formatNowPlaying */

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * through playTrack.
     */
    @Override
    public final void onItemClick( int position )
    {
        if ( position < 0 )
        {
            return;
        }

        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
    } /* method onItemClick */

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected reads back as the track index. A position outside the list gets no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu contextMenu,
                                   int position )
    {
        if (    playlist != null
             && playlist.isValidIndex( position ) )
        {
            AudioItem   item = playlist.getItem( position );

            if ( item != null )
            {
                contextMenu.setHeaderTitle( item.title );
                contextMenu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }   /* if ( item != null ) */
            else
            {
                contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry needs telephony as well as the switch; see hasTelephony for how
            // telephony is judged.
            if (    ringtoneAllowed
                 && hasTelephony() )
            {
                contextMenu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed )
            {
                contextMenu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed )
            {
                contextMenu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed )
            {
                contextMenu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    } /* method onCreateItemContextMenu */

    /**
     * Dispatches on the group id, with the item id as the row index. Every listed group returns
     * true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int         id = item.getItemId();

        if ( id != -1 )
        {
            int         groupId = item.getGroupId();

            switch ( groupId )
            {
                default:
                {
                    return super.onContextItemSelected( item );
                }   /* default */

                case 1 : /* set as ringtone */
                {
                    // Sound actions first need the write-settings permission and then the storage
                    // permission. The chain keeps the group id, 1, 2 or 3, in pendingRequestCode
                    // and ends in setAsSound for the row.
                    if ( ringtoneAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionForSound( 1, id );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, id );
                        }
                    }
                    break;
                }   /* case */

                case 2 : /* set as notification sound */
                {
                    if ( notificationAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionForSound( 2, id );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, id );
                        }
                    }
                    break;
                }   /* case */

                case 3 : /* set as alarm sound */
                {
                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionForSound( 3, id );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, id );
                        }
                    }
                    break;
                }   /* case */

                case 4 : /* share */
                {
                    // Shares the row's formatted text, or the app name when that text is empty. A
                    // missing row or list shows an error toast instead.
                    Intent      shareIntent = null;

                    if ( shareAllowed )
                    {
                        if ( playlist != null )
                        {
                            AudioItem   selected = playlist.getItem( id );

                            if ( selected != null )
                            {
                                String      nowPlaying = formatNowPlaying( selected );

                                if ( nowPlaying.length() == 0 )
                                {
                                    nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
                                }
                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                            }   /* if ( selected != null ) */
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }   /* else [ selected == null ] */
                        }   /* if ( playlist != null ) */
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }   /* else [ playlist == null ) */

                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );
                        }
                    }
                    break;
                }   /* case */

                case 6 : /* show track info */
                {
                    if ( playlist != null )
                    {   /* have a valid playlist */
                        AudioItem   selected = playlist.getItem( id );

                        if ( selected != null )
                        {
                            // The item is stored before showDialog( 3 ) because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = selected;
                            showDialog( 3 /* getting track info */ );
                        }   /* if ( selected != null ) */
                    }   /* if ( playlist != null ) */
                    break;
                }   /* case */

                case 12 : /* cache the item */
                {
                    if ( playlist != null )
                    {   /* have a valid playlist */
                        AudioItem   selected = playlist.getItem( id );

                        if (    selected != null
                             && selected.isDownloadable()
                             && !selected.playerType.isLiveStream() )
                        {   /* got a valid item to download */
                            // Without a bound cache service the download is asked for by starting
                            // AudioCacheService with the address and AUTOPLAY false; otherwise the
                            // bound service is called directly.
                            if ( cacheService == null )
                            {
                                Intent  intentService = new Intent( "com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class );

                                intentService.putExtra( "com.mivorio.dev452380.app449667.extra.FROM_URI", selected.uri );
                                intentService.putExtra( "com.mivorio.dev452380.app449667.extra.AUTOPLAY", false );
                                startService( intentService );
                            }   /* if ( cacheService == null ) */
                            else
                            {
                                cacheService.downloadFile( selected.uri );
                            }   /* if ( cacheService != null ) */
                        }   /* if ( selected != null && selected.isDownloadable() ) */
                    }   /* if ( playlist != null ) */
                    break;
                }   /* case */

                case 13 : /* cancel download */
                {
                    // Cancelling needs the bound service; without one nothing is sent.
                    if (    playlist != null
                            && cacheService != null )
                    {
                        AudioItem   selected = playlist.getItem( id );

                        if ( selected != null )
                        {
                            cacheService.cancelDownload( selected.uri );
                        }
                    }
                    break;
                }   /* case */

                case 19 : /* uncache the item */
                {
                    if ( playlist != null )
                    {   /* have a valid playlist */
                        AudioItem   selected = playlist.getItem( id );

                        if ( selected != null )
                        {   /* got a valid item */
                            if ( cacheService == null )
                            {
                                Intent  intentService = new Intent( "com.mivorio.dev452380.app449667.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class );

                                intentService.putExtra( "com.mivorio.dev452380.app449667.extra.FROM_URI", selected.uri );
                                startService( intentService );
                            }   /* if ( cacheService == null ) */
                            else
                            {
                                cacheService.deleteDownload( selected.uri );
                            }   /* if ( cacheService != null ) */
                        }   /* if ( selected != null ) */
                    }   /* if ( playlist != null ) */
                    break;
                }   /* case */

                // Both play and select start the row through playTrack.
                case 14 : /* play track */
                case 15 : /* select track */
                {
                    playTrack( id );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }   /* case */

                case 16 : /* pause playing */
                {
                    // Pause and stop act only when the service plays this list and the row is its
                    // current track, so a menu opened on another row cannot pause or stop the
                    // playing one.
                    boolean     same = audioService != null && playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() );

                    if ( same )
                    {
                        boolean     valid = playlist.isCurrentIndex( id );

                        if ( valid )
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying( false );
                            Intent  intentService = new Intent( audioService.getPauseAction(), null,
                                                                this, audioService.getClass() );

                            startService( intentService );
                        }   /* if ( valid ) */
                    }   /* if ( same ) */
                    break;
                }   /* case */

                case 17 : /* stop playing */
                {
                    boolean     same = audioService != null && playlist != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() );

                    if ( same )
                    {
                        boolean     valid = playlist.isCurrentIndex( id );

                        if ( valid )
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying( false );
                            Intent  intentService = new Intent( audioService.getStopAction(), null,
                                                                this, audioService.getClass() );

                            startService( intentService );
                        }   /* if ( valid ) */
                    }   /* if ( same ) */
                    break;
                }   /* case */

                case 18 : /* reset item to beginning */
                {
                    if (    audioService != null
                            && playlist != null )
                    {
                        boolean     same = playlist.isSamePlaylist( audioService.getPlaylist() );
                        boolean     updateList = false;

                        // For the current track the service seeks to 0 and the stored progress is
                        // zeroed too. For any other row only the stored progress, keyed by
                        // getTrackKey, is zeroed, which needs the cache service. The rows redraw
                        // only if something was reset.
                        if ( same && playlist.isCurrentIndex( id ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                            {
                                cacheService.setProgress( playlist.getTrackKey( id ), 0 );
                            }
                            updateList = true;
                        }
                        else
                        if ( cacheService != null )
                        {
                            cacheService.setProgress( playlist.getTrackKey( id ), 0 );
                            updateList = true;
                        }
                        if ( updateList )
                        {
                            RecyclerView.Adapter    adapter = recyclerView.getAdapter();

                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }   /* if ( audioService != null && playlist != null ) */
                    break;
                }   /* case */

                // Downloads the row and plays it afterwards. The cache service gets a
                // PendingIntent that plays the row, carrying the playlist id, the manager's action
                // prefix, the title and a second PendingIntent that reloads
                // Audio58058_playlist.json through the manager.
                case 11 : /* cache on play */
                {
                    if ( playlist != null )
                    {   /* have a valid playlist */
                        AudioItem   selected = playlist.getItem( id );

                        if (    selected != null
                                && selected.isDownloadable()
                                && !selected.playerType.isLiveStream() )
                        {
                            PendingIntent       loadPlaylistIntent;
                            // Fresh request codes keep each PendingIntent distinct; with flags 0,
                            // a PendingIntent whose request code and intent match an existing one
                            // is the existing one, with its old extras.
                            int                 requestCode = IdGenerator.next();
                            Intent              intent;
                            intent = new Intent( "com.mivorio.dev452380.app449667.audio.action.PLAY",
                                    null /* uri */,
                                    this,
                                    AudioService.class );
                            intent.putExtra( "com.mivorio.dev452380.app449667.extra.TRACK_INDEX", id );
                            intent.putExtra( "com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0 );
                                                                                        /* send a couple of hints for the playlist */
                            if ( playlist != null )
                            {
                                intent.putExtra( "com.mivorio.dev452380.app449667.extra.PLAYLIST_ID", playlist.id );
                            }
                            intent.putExtra( "com.mivorio.dev452380.app449667.extra.PLAYLIST_MANAGER_PREFIX", Audio58058_PlaylistManager.getActionPrefix() );
                            String      title = selected.title;

                            if ( title != null && !title.isEmpty() )
                            {
                                intent.putExtra( "com.mivorio.dev452380.app449667.extra.TITLE", title );
                            }   /* if ( title != null && !title.isEmpty() ) */
                            Intent  loadPlaylistService = Audio58058_PlaylistManager.createLoadIntent( this, "Audio58058_playlist.json" );
                            loadPlaylistIntent = PendingIntent.getService( this, IdGenerator.next(), loadPlaylistService, 0 );
                            intent.putExtra( "com.mivorio.dev452380.app449667.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent );
                            PendingIntent   playIntent = PendingIntent.getService( this, requestCode, intent, 0 );
                            if ( playIntent != null )
                            {
                                // The bound service gets the play PendingIntent directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to
                                // AudioCacheService.
                                if ( cacheService != null )
                                {   /* hand through to the AudioCacheService service */
                                    cacheService.download( selected.uri, false, true, playIntent );
                                }
                                else
                                {
                                    Intent  intentService = new Intent( "com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheService.class );

                                    intentService.putExtra( "com.mivorio.dev452380.app449667.extra.FROM_URI", selected.uri );
                                    intentService.putExtra( "com.mivorio.dev452380.app449667.extra.AUTOPLAY", true );
                                    intentService.putExtra( "com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT", playIntent );
                                    startService( intentService );
                                }   /* if ( cacheService == null ) */
                                getEventName();
                                getActivityTitleForAnalytics();
                            }   /* if ( playIntent != null ) */
                            else
                            {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }   /* if ( playIntent == null ) */
                        }   /* if ( selected != null && selected.isDownloadable() ) */
                    }   /* if ( playlist != null ) */
                    break;
                }   /* case */

            }   /* switch */

            return true;
        }

        return super.onContextItemSelected( item );
    } /* method onContextItemSelected */

    /**
     * Shapes the action bar: the share item is forced onto the bar or removed, and the refresh
     * item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
                                                // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater    inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuAllowed )
        {
            MenuItem    shareItem = menu.findItem( R.id.share );

            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            }
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }   /* if ( shareMenuAllowed ) */
        else
        {
            menu.removeItem( R.id.share );
        }   /* if ( !shareMenuAllowed ) */

        if ( needRefreshAction )
        {
            // Holding the item lets a deferred animation start now. When startRefreshAnimation ran
            // before the menu existed it left progressRunning true; calling it again with the item
            // present expands the item and clears the flag.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressRunning )
            {
                startRefreshAnimation();
            }   /* if ( progressRunning ) */
        }
        else
        {   /* remove the refresh item */
            refreshMenuItem = null;
            // With the item removed, refreshMenuItem is null and later startRefreshAnimation calls
            // only set progressRunning.
            menu.removeItem( R.id.refresh );
        }   /* remove the refresh item */

        return super.onCreateOptionsMenu( inflater, menu, false );

    } /* method onCreateOptionsMenu */

    /**
     * Builds the controls, restores the saved dialog and title state, reads the launch extras and
     * gets a playlist either through Audio58058_PlaylistManager or straight from resources.
     * Binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio58058_activity_title );
        ViewStub    stub = ( ViewStub ) findViewById( R.id.music_controls );

        if ( stub != null )
        {
            // The controls layout is inflated into the stub and keeps its own id; the stub is
            // hidden if inflation gave no view.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( ViewStub.NO_ID );
            View        controlsView = stub.inflate();
            if ( controlsView == null )
            {
                stub.setVisibility( View.GONE );
            }   /* if ( controlsView == null ) */
        }   /* if ( stub != null ) */

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their listener.
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prevButton = ( ImageButton ) findViewById( R.id.prev );

        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = ( ImageButton ) findViewById( R.id.next );

        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleIndicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }
        ImageButton repeatIndicator = ( ImageButton ) findViewById( R.id.indicator_repeat );

        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }
        // The layout must contain R.id.recycler: setHasFixedSize is called on it at once, and the
        // receivers, playTrack and updatePlayerUi use it directly.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 means the app id has not been looked up yet.
        if ( appId == -1 )
        {
            appId = AppInfo.getAppId( this );
        }   /* if ( appId == -1 ) */
        boolean     refreshData;

        if ( savedInstanceState != null )
        {
            // refreshData starts as whether dialog 2 was showing and also becomes true when a
            // lookup was pending; it later picks the maximum age passed to loadPlaylist.
            refreshData = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = refreshData;
            lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null )
            {
                refreshData = true;
            }   /* if ( pendingItem != null ) */
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The saved title is shown at once, before any service state is known;
                // updatePlayerUi may replace it later.
                setTrackTitle( statusText );
            }
            progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }   /* if ( savedInstanceState != null ) */
        else
        {
            refreshData = false;
        }
        Intent      intent = getIntent();

        if ( intent != null )
        {
            // AutoPlayTrack names a row to start once the list and service are ready; an absent
            // extra gives -1.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;
        // When the manager is already expanding, the list will arrive by broadcast, so only the
        // flags are set and the animation shown. Otherwise the list is loaded from its saved file
        // or built from resources here.
        if ( !Audio58058_PlaylistManager.isExpanding( this ) )
        {   /* no expander is running right now */
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio58058_track_types, R.array.Audio58058_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // Normally a saved list up to one day old is asked for; while a details dialog or
                // lookup is being restored, 0 is passed as the maximum age instead.
                loadPlaylist( !showingTrackInfo && !refreshData ? DateUtils.DAY_IN_MILLIS : 0 );
            }   /* if ( playlistExpandable ) */
            else
            {   /* song list is defined statically in resources */
                // A static list is built synchronously from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander   playlistExpander = new Playlist.PlaylistExpander( this );

                playlistExpander.id = "Audio58058/playlist_3";
                playlistExpander = playlistExpander.withResources( this, R.array.Audio58058_track_files,
                                                                   R.array.Audio58058_track_titles, R.array.Audio58058_track_descriptions, R.array.Audio58058_track_types );
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playbackOrder = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }   /* else [ !playlistExpandable ] */
        }   /* if ( !isExpanding( this ) ) */
        else
        {
            // After recreation the flags came from the bundle, so they are computed only on a
            // fresh start.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio58058_track_types, R.array.Audio58058_track_files );
                needRefreshAction = playlistExpandable;
            }

            if ( Audio58058_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdLoader.load( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

        Display     display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

        if ( display != null )
        {
            displayRotation = display.getRotation();
        }   /* if ( display != null ) */
        // -1 makes applyThemeColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors( -1 );
    } /* method onCreate */

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdLoader.load( this, linearLayout );
    } /* method onDelayedAdLoad */

    /**
     * Handles the options menu. Items not marked handled, including the two shuffle entries, are
     * passed to super as well.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean     handled = false;

        switch ( item.getItemId() )
        {
            // This entry only shows the no_current_track toast.
            case    R.id.goto_current_track :
            {
                handled = true;
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
            }   /* case */

            // Repeat choices need a list and pass null as the message, so no toast appears.
            case    R.id.repeat_mode_off :
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }   /* if ( playlist != null ) */
                break;
            }   /* case */

            case    R.id.repeat_mode_single :
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }   /* if ( playlist != null ) */
                break;
            }   /* case */

            case    R.id.repeat_mode_all :
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }   /* if ( playlist != null ) */
                break;
            }   /* case */

            case    R.id.shuffle_mode_off :
            {
                setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, null );
                break;
            }   /* case */

            case    R.id.shuffle_mode_on :
            {
                setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, null );
                break;
            }   /* case */

            case    R.id.stop :
            {   /* stop playing */
                if ( audioService != null )
                {
                    Intent  stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

                    startService( stopIntent );
                }
                handled = true;
                break;
            }   /* case */

            case    R.id.share :
            {
                String      nowPlaying = "";

                // Share text prefers the service's current track: its title unless empty or the
                // placeholder, then its address when showsUrl is true. Without a service track the
                // shown list's current row is formatted instead, and with neither the app name is
                // used.
                if (    audioService != null
                     && audioService.hasTrack() )
                {
                    String      currentTitle = audioService.getTrackTitle();

                    if (    currentTitle != null
                         && currentTitle.length() > 0
                         && !currentTitle.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlaying = getString( R.string.listening_to, currentTitle );
                    }
                    AudioItem   currentItem = audioService.getCurrentItem();

                    if (    currentItem != null
                         && currentItem.showsUrl() )
                    {
                        if ( nowPlaying.length() > 0 )
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }   /* if ( audioService != null && audioService.hasTrack() ) */
                else
                {
                    if (    playlist != null
                         && playlist.getCurrentIndex() != -1 )
                    {
                        nowPlaying = formatNowPlaying( playlist.getCurrentItem() );
                    }
                }

                if ( nowPlaying.length() == 0 )
                {   /* nothing plays */
                    nowPlaying = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
                }   /* if ( nowPlaying.length() == 0 ) */
                Intent      shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                startActivity( shareIntent );
                handled = true;
                break;
            }   /* case */

            // The scroll position is saved first so restoreListPosition can return to it when the
            // expanded list is shown.
            case    R.id.refresh :
            {
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }   /* case */

            default :
            {
                break;
            }   /* default */

        }   /* switch */

        return handled || super.onOptionsItemSelected( item );

    } /* method onOptionsItemSelected */

    /**
     * Saves the list position and current track on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    } /* method onPause */

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem    mi = menu.findItem( R.id.shuffle_mode );
        SubMenu     subMenu;

        if ( mi != null )
        {
            subMenu = mi.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.PlaybackOrder existing = getShuffleMode();
                int                 id = existing == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem            item = subMenu.findItem( id );

                if ( item != null )
                {
                    item.setChecked( true );
                }   /* if ( item != null ) */
            }   /* if ( subMenu != null ) */
        }   /* if ( mi != null ) */

        mi = menu.findItem( R.id.repeat_mode );
        if ( mi != null )
        {
            subMenu = mi.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode existing = getRepeatMode();
                int                 id = R.id.repeat_mode_off;

                switch ( existing )
                {
                    case ONE_TRACK :
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }   /* case */

                    case ALL_TRACKS :
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }   /* case */

                    default :
                    {
                        break;
                    }   /* default */

                }   /* switch */

                MenuItem    item = subMenu.findItem( id );
                if ( item != null )
                {
                    item.setChecked( true );
                }   /* if ( item != null ) */
            }   /* if ( subMenu != null ) */
        }   /* if ( mi != null ) */

        return super.onPrepareOptionsMenu( menu );

    } /* method onPrepareOptionsMenu */

    /**
     * Request codes 1 to 3 are the sound group ids passed to requestPermissions; on a grant the
     * sound is set for pendingTrackIndex. The waiting request is cleared afterwards for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults )
    {
        switch ( requestCode )
        {

            case 1 : /* set as ringtone */
            {
                // An empty result array, as from an interrupted request, sets nothing.
                if (    grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {   /* now set the previously clicked sound */
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }   /* if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) */
                break;
            }   /* case */

            case 2 : /* set as notification sound */
            {
                if (    grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {   /* now set the previously clicked sound */
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }   /* if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) */
                break;
            }   /* case */

            case 3 : /* set as alarm sound */
            {
                if (    grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {   /* now set the previously clicked sound */
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }   /* if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) */
                break;
            }   /* case */

            default :
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }   /* default */

        }   /* switch */
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } /* method onRequestPermissionsResult */

    /**
     * For expandable lists the manager's saved status picks the refresh: EXPANDED re-expands from
     * resources, SAVED reloads the file with a one-day maximum age, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdLoader.refresh();
            PlaylistStatus  status = Audio58058_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {   /* re-expand */
                expandPlaylist();
            }
            else
            if ( status == PlaylistStatus.SAVED )
            {   /* just reload */
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }   /* if ( playlistExpandable ) */
    } /* method onRestart */

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    } /* method onRestoreInstanceState */

    @Override
    public void onResume()
    {
        super.onResume();
    } /* method onResume */

    /**
     * Marks this instance as kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    } /* method onRetainCustomNonConfigurationInstance */

    /**
     * Stores what onCreate restores, under the same keys. The details scroll offset is read from
     * the dialog only while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // pendingItem is saved only while a lookup is under way, so its absence tells onCreate
        // there is no lookup to resume.
        if ( pendingItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastFailedUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if (    showingTrackInfo
             && trackInfoView != null )
        {
            View        scroll = trackInfoView.findViewById( R.id.scrollview );

            if ( scroll != null )
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }   /* if ( scroll != null ) */
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressRunning );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    } /* method onSaveInstanceState */

    /**
     * Binds both services once per start and registers the three local receivers, each guarded
     * against double registration, then refreshes the player UI from whatever is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );
        Intent  serviceIntent;

        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            // Both binds use BIND_AUTO_CREATE, so the services are created if needed. The
            // connections fill audioService and cacheService later, and bindRequested keeps this
            // from repeating until onStop unbinds.
            serviceIntent = new Intent( "com.mivorio.dev452380.app449667.audio.action.START", null, Audio58058.this, AudioService.class );
            serviceIntent.putExtra( "com.mivorio.dev452380.app449667.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
            bindService( new Intent( AudioCacheService.ACTION_START, null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        }   /* if ( !serviceBound && !bindRequested ) */
        if ( audioReceiver == null )
        {
            IntentFilter    intentFilter = new IntentFilter( "com.mivorio.dev452380.app449667.broadcast.STATE_CHANGED" );

            intentFilter.addAction( "com.mivorio.dev452380.app449667.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev452380.app449667.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev452380.app449667.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev452380.app449667.broadcast.ERROR" );
            // CATEGORY_DEFAULT is added so that broadcasts sent with that category still match the
            // filter.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, intentFilter );
            }   /* if ( audioReceiver != null ) */
        }
        if ( ringtoneReceiver == null )
        {
            IntentFilter    intentFilter = new IntentFilter( "com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_SET" );

            intentFilter.addAction( "com.mivorio.dev452380.app449667.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
            }   /* if ( ringtoneReceiver != null ) */
        }
        if ( playlistReceiver == null )
        {
            IntentFilter    intentFilter = new IntentFilter( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            intentFilter.addAction( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new Audio58058.PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }   /* if ( playlistReceiver != null ) */
        }   /* if ( playlistReceiver == null ) */
                                                /* get the UI looking right */
        updatePlayerUi();

    } /* method onStart */

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy with it, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
     * the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (    playlistExpandable
                && !Audio58058_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Both connections are unbound together because onStart binds them together; resetting the
        // flags lets the next onStart bind again.
        if (    serviceBound
             || bindRequested )
        {
            unbindService( serviceConnection );
            unbindService( cacheConnection );
            serviceBound = false;
            bindRequested = false;
        }   /* if ( serviceBound || bindRequested ) */
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }   /* if ( audioReceiver != null ) */
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }   /* if ( ringtoneReceiver != null ) */
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }   /* if ( playlistReceiver != null ) */
        // titleView and seekBar are nulled so the next lookup finds the current views.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();

    } /* method onStop */

    /**
     * A swatch of -1 means none; the controls background then keeps its color, but the accent
     * passed in is still applied.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarSwatchRgb,
                                         int requestAccentColor )
    {
        if ( toolbarSwatchRgb != -1 )
        {
            toolbarColor = toolbarSwatchRgb;
            LinearLayout    layout = ( LinearLayout ) findViewById( R.id.music_controls );

            if ( layout != null )
            {
                layout.setBackgroundColor( toolbarColor );
            }   /* if ( layout != null ) */
        }   /* if ( toolbarSwatchRgb != -1 ) */

        applyThemeColors( requestAccentColor );

    } /* method onToolbarSwatchReady */

    /**
     * An accent of -1 takes the primary color of the toolbar theme, keeping the previous accent
     * when the theme attribute is missing; any other value is used as given. The icon color is
     * then computed by ThemeUtils.getSecondaryColor from the theme and the accent, or equals the
     * accent without a toolbar theme. Buttons, title and time texts take the accent, the shuffle
     * and repeat indicators the icon color.
     */
    private void applyThemeColors( int accentColor )
    {
        if ( accentColor == -1 )
        {
            int     toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

            if ( toolbarTheme != 0 )
            {
                accentColor = ThemeUtils.getPrimaryColor( ThemeUtils.resolveStyle( this, toolbarTheme ) );
                this.accentColor = accentColor;
            }   /* if ( toolbarTheme != 0 ) */
        }   /* if ( accentColor == -1 ) */
        else
        {
            this.accentColor = accentColor;
        }   /* else [ accentColor != -1 ] */
        iconColor = this.accentColor;
        int     toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            iconColor = ThemeUtils.getSecondaryColor( ThemeUtils.resolveStyle( this, toolbarTheme ), this.accentColor );
        }   /* if ( toolbarTheme != 0 ) */

        ImageView   iconView = ( ImageView ) findViewById( R.id.play );

        if ( iconView != null )
        {
            iconView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }   /* if ( iconView != null ) */
        iconView = ( ImageView ) findViewById( R.id.pause );
        if ( iconView != null )
        {
            iconView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }   /* if ( iconView != null ) */
        TextView    titleView = ( TextView ) findViewById( R.id.track_title );
        if ( titleView != null )
        {
            titleView.setTextColor( this.accentColor );
        }   /* if ( titleView != null ) */
        TextView    currentTimeView = ( TextView ) findViewById( R.id.time_current );
        if ( currentTimeView != null )
        {
            currentTimeView.setTextColor( this.accentColor );
        }   /* if ( currentTimeView != null ) */

        iconView = ( ImageView ) findViewById( R.id.prev );
        if ( iconView != null )
        {
            iconView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }   /* if ( iconView != null ) */
        iconView = ( ImageView ) findViewById( R.id.next );
        if ( iconView != null )
        {
            iconView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }   /* if ( iconView != null ) */
        iconView = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if ( iconView != null )
        {
            iconView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
        }   /* if ( iconView != null ) */
        iconView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( iconView != null )
        {
            iconView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
        }   /* if ( iconView != null ) */
        TextView    totalTimeView = ( TextView ) findViewById( R.id.time_total );
        if ( totalTimeView != null )
        {
            totalTimeView.setTextColor( this.accentColor );
        }   /* if ( totalTimeView != null ) */
    } /* method applyThemeColors */

    @Override
    protected void onUserLeaveHint()
    {

    } /* method onUserLeaveHint */

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    } /* method setContentView */

    /**
     * The list is staged in Audio58058_PlaylistManager before the SAVE request starts, so it is in
     * place when the service handles the request; the outcome returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent  intent = new Intent( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.SAVE", null,
                                     this, Audio58058_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58058_playlist.json" );
        Audio58058_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    } /* method savePlaylist */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio58058_activity_title );

    } /* method getActivityTitleForAnalytics */

    /**
     * True only with a bound service whose list isSamePlaylist as this screen's; receivers,
     * buttons and the seek bar use it to ignore another screen's playback.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );

    } /* method isPlayingCurrentPlaylist */

    /**
     * The stored mode wins. loadRepeatMode returns null only when getPrefs gives no preferences
     * object, and only then are the list, the service and finally OFF asked, in that order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }   /* if ( playlist != null ) */
            else
            if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }   /* if ( audioService != null ) */
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }   /* else [ audioService == null ] */
        }   /* if ( repeatMode == null ) */

        return repeatMode;
    } /* method getRepeatMode */

    /**
     * The stored name defaults to the name of OFF; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private  Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences   preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if ( preferences != null )
        {
            String      value = preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );

            repeatMode = Playlist.RepeatMode.valueOf( value );
        }   /* if ( preferences != null ) */

        return repeatMode;

    } /* method loadRepeatMode */

    /**
     * Empty or null messages show nothing.
     */
    private void showToast( String toastMessage )
    {
        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }   /* if ( toast == null ) */
            if ( toast != null )
            {
                toast.setText( toastMessage );
                toast.show();
            }   /* if ( toast != null ) */
        }   /* if ( toastMessage != null && toastMessage.length() > 0 ) */
    } /* method showToast */

    /**
     * OFF shows the plain repeat icon in the icon color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the accent filter applied after the switch. A
     * null mode makes the switch throw NullPointerException.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView   indicator = ( ImageView ) findViewById( R.id.indicator_repeat );
        if ( indicator != null )
        {
            int             color = iconColor;

            switch ( repeatMode )
            {
                case OFF :
                {
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = iconColor;
                    break;
                }   /* case */

                case ONE_TRACK :
                {   /* repeat the current song */
                    color = accentColor;
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    break;
                }   /* case */

                case ALL_TRACKS :
                {   /* repeat the current list */
                    color = accentColor;
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    break;
                }   /* case */

                default :
                {
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    return;
                }   /* case */

            }   /* switch */

            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }   /* if ( indicator != null ) */
    } /* method updateRepeatIndicator */

    /**
     * Same order as getRepeatMode: the stored order, then the list, the service and finally
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder  playbackOrder = loadShuffleMode();

        if ( playbackOrder == null )
        {
            if ( playlist != null )
            {
                playbackOrder = playlist.playbackOrder;
            }   /* if ( playlist != null ) */
            else
            if ( audioService != null )
            {
                playbackOrder = audioService.getPlaybackOrder();
            }   /* if ( audioService != null ) */
            else
            {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }   /* else [ audioService == null ] */
        }   /* if ( playbackOrder == null ) */

        return playbackOrder;
    } /* method getShuffleMode */

    /**
     * SHUFFLE keeps whatever icon is set and only tints it with the accent; SEQUENTIAL resets the
     * icon and uses the icon color.
     */
    private void updateShuffleIndicator( Playlist.PlaybackOrder playbackOrder )
    {
        ImageButton indicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if ( indicator != null )
        {
            int             color = iconColor;

            switch ( playbackOrder )
            {
                case SEQUENTIAL :
                {
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = iconColor;
                    break;
                }   /* case */

                case SHUFFLE :
                {
                    color = accentColor;
                    break;
                }   /* case */

                default :
                {
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                    return;
                }   /* case */

            }   /* switch */

            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }   /* if ( indicator != null ) */
    } /* method updateShuffleIndicator */

    /**
     * Stored under PLAYLIST_MODE with SEQUENTIAL as default; a name outside PlaybackOrder makes
     * valueOf throw IllegalArgumentException.
     */
    private  Playlist.PlaybackOrder loadShuffleMode()
    {
        SharedPreferences   preferences = getPrefs();
        Playlist.PlaybackOrder playbackOrder = null;

        if ( preferences != null )
        {
            String      value = preferences.getString( "PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name() );

            playbackOrder = Playlist.PlaybackOrder.valueOf( value );
        }   /* if ( preferences != null ) */

        return playbackOrder;

    } /* method loadShuffleMode */

    /**
     * Applies the order to the shown list and to the service's list, shuffling each on SHUFFLE,
     * then redraws the indicator, stores the order and toasts when a message is given. The service
     * list is shuffled only when nothing is shown or hasSameItems is false for the shown list;
     * when it reports the same items, only the shown list is shuffled.
     */
    private void setShuffleMode( Playlist.PlaybackOrder shuffleMode, String toastMessage )
    {
        Playlist    shownPlaylist = playlist;

        if ( shownPlaylist != null )
        {
            shownPlaylist.playbackOrder = shuffleMode;
            if ( shuffleMode == Playlist.PlaybackOrder.SHUFFLE )
            {   /* shuffle the list */
                shownPlaylist.shuffle();
            }   /* if ( shuffleMode == Playlist.PlaybackOrder.SHUFFLE ) */
        }
        Playlist    servicePlaylist = null;

        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.playbackOrder = shuffleMode;
            if ( shuffleMode == Playlist.PlaybackOrder.SHUFFLE )
            {   /* shuffle the list */
                if (    shownPlaylist == null
                        || !servicePlaylist.hasSameItems( shownPlaylist ) )
                {
                    servicePlaylist.shuffle();
                }
            }   /* if ( shuffleMode == Playlist.PlaybackOrder.SHUFFLE ) */
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences   preferences = getPrefs();

        if ( preferences != null )
        {
            SharedPreferences.Editor    editor = preferences.edit();

            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                // commit writes synchronously, so the stored order is in place before
                // getShuffleMode next reads it.
                editor.commit();
            }   /* if ( editor != null ) */
        }   /* if ( preferences != null ) */

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }   /* if ( toastMessage != null && toastMessage.length() > 0 ) */
    } /* method setShuffleMode */

    /**
     * Sets the mode on the service and on the shown list, which may be different objects, redraws
     * the indicator, stores the mode under REPEAT_MODE and toasts when a message is given; unlike
     * setShuffleMode no list is reordered.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }   /* if ( audioService != null ) */
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }   /* if ( playlist != null ) */

        updateRepeatIndicator( repeatMode );
        SharedPreferences   preferences = getPrefs();
        if ( preferences != null )
        {
            SharedPreferences.Editor    editor = preferences.edit();

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }   /* if ( editor != null ) */
        }   /* if ( preferences != null ) */

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }   /* if ( toastMessage != null && toastMessage.length() > 0 ) */
    } /* method setRepeatMode */

    /**
     * One private preferences file holds both modes; the list position uses getPreferences, which
     * is a separate file tied to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.mivorio.dev452380.app449667.AudioActivity", Context.MODE_PRIVATE );
    } /* method getPrefs */

    /**
     * Finds and caches titleView on first use. statusText is set even without a view, so later
     * checks and the saved state see the last title.
     */
    private void setTrackTitle( String trackTitle )
    {
        statusText = trackTitle;
        if ( titleView == null )
        {
            titleView = ( TextView ) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( trackTitle );
        }
    } /* method setTrackTitle */

    /**
     * Stages a list built from only the id, load mode, both modes and the class name, then asks
     * Audio58058_PlaylistManager to fill it from the four resource arrays and save it to
     * Audio58058_playlist.json. The result returns as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the animation started here.
     */
    private void expandPlaylist()
    {
        Intent      intent = new Intent( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio58058_PlaylistManager.class );
        Playlist.PlaylistExpander   playlistExpander = new Playlist.PlaylistExpander( this );

        playlistExpander.id = "Audio58058/playlist_3";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playbackOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio58058_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID",                 /* tell the service what to read */
                         R.array.Audio58058_track_files );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Audio58058_track_titles );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Audio58058_track_descriptions );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Audio58058_track_types );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME",
                         "Audio58058_playlist.json" );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                         true );
        startService( intent );
        startRefreshAnimation();
    } /* method expandPlaylist */

    /**
     * Points the adapter at the current list, creating the adapter on first use, restores the
     * scroll position and then consumes any pending autoplay. Autoplay waits while the list or the
     * service is missing, keeping the request until both exist.
     */
    void refreshList()
    {
        if ( recyclerView == null )
        {
            return;
        }
        if ( recyclerView.getAdapter() == null )
        {   /* create it */
            // The activity serves as the adapter's context and both listeners; the cache service
            // is passed at once and may still be null.
            recyclerView.setAdapter( new PlaylistAdapter( Audio58058.this,
                                                          Audio58058.this,
                                                          Audio58058.this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio58058 ) );
            ( ( PlaylistAdapter ) recyclerView.getAdapter() ).setCacheService( cacheService );
        }   /* if ( adapter == null ) */
        else
        {
            PlaylistAdapter adapter_ = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter_ != null )
            {
                adapter_.setPlaylist( playlist );
            }   /* if ( adapter_ != null ) */
        }   /* else [ adapter != null ] */
        restoreListPosition();
        if (    playlist != null
                && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean     sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                // Because && binds tighter than ||, this reads isStopped() || ( isPaused() &&
                // !sameList ). autoPlayTrack is cleared whether or not the track was played, so a
                // launch request is tried only once.
                if (    audioService.isStopped()
                        || audioService.isPaused()
                        && !sameList )
                {
                    playTrack( autoPlayTrack );
                }
                // For example, with isStopped false, a service paused on another list gives
                // isPaused true and sameList false, so the row plays; a service paused on this
                // list gives false and the row is left.
                autoPlayTrack = -1;
            }   /* if ( autoPlayTrack >= 0 ) */
            else
            {
                // Without any request the method ends here.
                if ( !autoPlayPending )
                {
                    return;
                }
                boolean     sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                if (    audioService.isStopped()
                        || audioService.isPaused()
                        && !sameList )
                {
                    playTrack( 0 );
                }
            }   /* else [ autoPlayTrack < 0 ] */
            autoPlayPending = false;
        }   /* if ( playlist != null && audioService != null ) */
    } /* method refreshList */

    /**
     * Scrolls to the row saved under listIndex, or row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences   prefs = getPreferences( MODE_PRIVATE );

        if ( prefs != null )
        {
            int     listIndex = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }   /* if ( layoutManager != null ) */
        }
    } /* method restoreListPosition */

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * shown list's playback state and current index, in this activity's own preferences file.
     */
    private void saveListPosition()
    {
        if (    layoutManager != null )
        {
            int     position = layoutManager.findFirstCompletelyVisibleItemPosition();

                                                /* if not present, use the default */
            if ( position == RecyclerView.NO_POSITION )
            {
                position = 0;
            }   /* if ( position == RecyclerView.NO_POSITION ) */
            SharedPreferences   prefs = getPreferences( MODE_PRIVATE );

            if ( prefs != null )
            {
                SharedPreferences.Editor    editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", position );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }   /* if ( playlist != null ) */
                    editor.commit();
                }
            } /* if ( prefs != null ) */
        } /* if ( layoutManager != null ) */
    } /* method saveListPosition */

    /**
     * Gives audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    } /* method getEventName */

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    } /* method getHandleCustomWindowColor */

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray( R.array.activity_000_classes );
    } /* method getParentClassNamesArray */

    /**
     * Checks through the shared parentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    } /* method isParentReachable */

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    } /* method isDetailActivity */

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    } /* method getActivityTypeForAnalytics */

    /**
     * Sets the whole player area from the service. When it plays this list, the bar takes the
     * duration as range and the current position, the texts and title are filled and
     * progressRunner is scheduled while playing. Otherwise the bar is disabled and zeroed, both
     * times read 0:00, the title shows the placeholder, blinking stops and the rows redraw. The
     * bar is looked up on each call, and nothing happens without one.
     */
    private void updatePlayerUi()
    {
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if (    audioService != null
                    && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // The service title replaces the label only when no title view is cached or
                    // the label is unset or the placeholder, so an error or now-playing text
                    // already shown stays.
                    if (    titleView == null
                            || statusText == null
                            || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getTrackTitle() );
                    }
                    String      currentTime = "0:00";
                    int         position = audioService.getPosition();
                    // A position of -1 means none is known; the bar shows 0 and the text 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        currentTime = TimeFormat.format( position );
                    }   /* if ( position != -1 ) */
                    else
                    {
                        seekBar.setProgress( 0 );
                    }   /* else [ position == -1 ] */

                    setCurrentTime( currentTime );
                    int         duration = audioService.getDuration();
                    // A duration of -1 also shows 0:00.
                    String      totalTime = ( duration != -1 ? TimeFormat.format( duration ) : "0:00" );
                    setTotalTime( totalTime );
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunner, 1000 );
                    }
                }   /* if ( audioService.hasTrack() ) */
                else
                {
                    seekBar.setProgress( 0 );
                }
                // User drags seek the service only while it still plays this list, and the time
                // text follows the thumb either way. Changes made from code, where fromUser is
                // false, are ignored.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                                                    {
                                                        @Override
                                                        public final void onProgressChanged ( SeekBar seekBar,
                                                                                              int progress,
                                                                                              boolean fromUser )
                                                        {
                                                            if (    fromUser
                                                                    && audioService != null )
                                                            {
                                                                if ( isPlayingCurrentPlaylist() )
                                                                {
                                                                    audioService.seekTo( progress );
                                                                }   /* if ( isPlayingCurrentPlaylist() ) */
                                                                setCurrentTime( TimeFormat.format( progress ) );
                                                            }   /* if ( fromUser ) */
                                                        } /* method onProgressChanged */

                                                        @Override
                                                        public final void onStartTrackingTouch( SeekBar seekBar )
                                                        {
                                                        }   /* method onStartTrackingTouch */

                                                        @Override
                                                        public final void onStopTrackingTouch( SeekBar seekBar )
                                                        {
                                                        }   /* method onStopTrackingTouch */

                                                    }   /* anonymous OnSeekBarChangeListener */
                );
                updatePlayPauseButtons( audioService.isPlaying() );
            }   /* if ( audioService != null && isPlayingCurrentPlaylist() ) */
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                showCurrentTime();
                RecyclerView.Adapter    adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }   /* else [ audioService == null || !isPlayingCurrentPlaylist() ] */
        }   /* if ( seekBar != null ) */
    }   /* method updatePlayerUi */

    /**
     * Each found button is shown or hidden so that exactly one of play and pause is visible: pause
     * only when asked for playing and the service plays this list, so another screen's playback
     * shows play here.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean     playing = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    } /* method updatePlayPauseButtons */

    /**
     * Stores the request, then sets the sound at once when writing storage is already granted,
     * shows an explanation first when the platform advises one, or requests the permission
     * directly with the group id as request code. Results arrive in onRequestPermissionsResult,
     * which reads pendingTrackIndex.
     */
    private void requestStoragePermissionForSound( int soundRequestCode, int selectedTrackIndex )
    {
        pendingRequestCode = soundRequestCode;
        pendingTrackIndex = selectedTrackIndex;
        int     permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionCheck  == PackageManager.PERMISSION_GRANTED )
        {
            switch ( soundRequestCode )
            {
                case 1 : /* set as ringtone */
                {
                    setAsSound( selectedTrackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                }   /* case */

                case 2 : /* set as notification sound */
                {
                    setAsSound( selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }   /* case */

                case 3 : /* set as alarm sound */
                {
                    setAsSound( selectedTrackIndex, RingtoneManager.TYPE_ALARM );
                    break;
                }   /* case */

                default :
                {
                    break;
                }   /* default */

            }   /* switch */
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }   /* if ( permissionCheck  == PackageManager.PERMISSION_GRANTED ) */
        else
        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {   /* explain first */
            showPermissionDialog( getString( R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick( DialogInterface dialog,
                                                 int which )
                                      {
                                          switch ( which )
                                          {
                                              case DialogInterface.BUTTON_POSITIVE :
                                              {
                                                  // The request code is read from pendingRequestCode
                                                  // when OK is pressed; a negative answer, or
                                                  // cancelling, drops the waiting request.
                                                  int     requestCode = pendingRequestCode;
                                                  ActivityCompat.requestPermissions( Audio58058.this,
                                                                                     new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                     requestCode );
                                                  break;
                                              }   /* case */

                                              case DialogInterface.BUTTON_NEGATIVE :
                                              default :
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }   /* default */

                                          }   /* switch */
                                      } /* method onClick */

                                  },    /* anonymous OnClickListener */
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel( DialogInterface dialogInterface)
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      } /* method onCancel */

                                  }    /* anonymous OnCancelListener */
            );
        }   /* if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) */
        else
        {   /* just ask for permissions on the spot */
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                               soundRequestCode );
        }   /* just ask for permissions on the spot */
    } /* method requestStoragePermissionForSound */

    /**
     * Checks in order: mounted external storage, a list, a valid row, an item that is not a live
     * stream and, for ringtones, telephony; each failure shows a toast. On success
     * SetRingtoneService gets the item, the list folder and the type.
     */
    private void setAsSound( int soundIndex, int ringtoneType )
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem   item = ( playlist.isValidIndex( soundIndex ) ? playlist.getItem( soundIndex ) : null );

                if ( item != null )
                {
                    if ( item.playerType.isLiveStream() )
                    {   /* no go if it's live */
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }   /* if ( item.playerType.isLiveStream() ) */
                    else
                    if (    !hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }   /* if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) */
                    else
                    {   /* ready to proceed, so start the sound service */
                        Intent      intent = new Intent( Audio58058.this, SetRingtoneService.class );

                        intent.putExtra( "com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.mivorio.dev452380.app449667.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.mivorio.dev452380.app449667.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }   /* else [ good to proceed ] */
                }   /* if ( item != null ) */
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }   /* if ( item == null ) */
            }   /* if ( playlist != null ) */
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }   /* if ( playlist == null ) */
        }   /* if ( isExternalStorageMounted() ) */
        else
        {   /* no external storage */
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }   /* if ( !isExternalStorageMounted() ) */
    } /* method setAsSound */

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other; the callers here pass only those three.
     */
    private String getSoundTypeName( int ringtoneType )
    {
        int         resourceId = R.string.ringtone;

        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE :
            {
                resourceId = R.string.ringtone;
                break;
            }   /* case */

            case RingtoneManager.TYPE_NOTIFICATION :
            {
                resourceId = R.string.notification_sound;
                break;
            }   /* case */

            case RingtoneManager.TYPE_ALARM :
            {
                resourceId = R.string.alarm_sound;
                break;
            }   /* case */

            default :
            {
                throw new IllegalArgumentException( "Invalid type: " + Integer.toString( ringtoneType ) );
            }   /* default */

        }   /* switch */

        return getString( resourceId );
    } /* method getSoundTypeName */

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager    telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } /* method hasTelephony */

    /**
     * Before Build.VERSION_CODES.M writing settings needs no grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        return    Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite( this );
    } /* method canWriteSettings */

    /**
     * Stores the request and asks the user to open the system write-settings screen for this app.
     * Coming back lands in onActivityResult with code 50; declining or cancelling drops the
     * request.
     */
    private void requestWriteSettingsPermission( int requestCode, int selectedTrackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrackIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                              new DialogInterface.OnClickListener()
                              {
                                  @Override
                                  public final void onClick( DialogInterface dialog,
                                             int which )
                                  {
                                      Intent intent;
                                      switch ( which )
                                      {
                                          case    DialogInterface.BUTTON_POSITIVE :
                                          {   /* open the write settings screen */
                                              intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                              intent.setData( Uri.parse( "package:com.mivorio.dev452380.app449667" ) );
                                              Audio58058.this.startActivityForResult( intent, 50 );
                                              break;
                                          }   /* case */

                                          case    DialogInterface.BUTTON_NEGATIVE :
                                          default :
                                          {
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          }   /* default */

                                      }   /* switch */
                                  } /* method onClick */

                              },    /* anonymous OnClickListener */
                              new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public final void onCancel( DialogInterface dialogInterface)
                                  {
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                  } /* method onCancel */

                              }    /* anonymous OnCancelListener */
        );
    } /* method requestWriteSettingsPermission */

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog( String dialogMessage,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener )
    {
        AlertDialog.Builder     builder = new AlertDialog.Builder( this )
                                          .setMessage( dialogMessage )
                                          .setPositiveButton( android.R.string.ok, onClickListener )
                                          .setNegativeButton( android.R.string.cancel, onClickListener )
                                          .setOnCancelListener( onCancelListener );
        AlertDialog             alertDialog = builder.create();

        alertDialog.show();

    } /* method showPermissionDialog */

    /**
     * Moves the list's current index to the row. When the adapter has an item there and a service
     * is bound, the service gets this list and a PLAY intent with the row index; without a service
     * only the index moves. If the connection is not marked bound, a new bind is made with the
     * same intent; otherwise the UI refreshes at once.
     */
    private void playTrack( int position )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }
        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        AudioItem item = ( adapter == null ? null : adapter.getItem( position ) );

        if (    item != null
                && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setStartPlaying( false );
            Intent      intent = new Intent( audioService.getPlayAction(),
                                             null, Audio58058.this, audioService.getClass() );

            intent.putExtra( "com.mivorio.dev452380.app449667.extra.TRACK_INDEX", position );
            startService( intent );
            // titleView is dropped so the next setTrackTitle finds the view again.
            titleView = null;
                                                /* make sure we stay alive while playing */
            if ( !serviceBound )
            {
                bindRequested = true;
                bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
            }   /* if ( !serviceBound ) */
            else
            {   /* sync the UI */
                updatePlayerUi();
            }   /* else [ serviceBound ] */
        }   /* if ( item != null && audioService != null ) */
    } /* method playTrack */

    /**
     * Finds and caches the view on first use; does nothing when the layout lacks it.
     * setCurrentTime below works the same way.
     */
    void setTotalTime( String totalTime )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( totalTime );
        }
    } /* method setTotalTime */

    void setCurrentTime( String currentTime )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( currentTime );
        }
    } /* method setCurrentTime */

    /**
     * Zeros the bar and the time text; unlike updatePlayerUi it keeps a bar already cached.
     */
    private void resetProgress()
    {
        if ( seekBar == null )
        {
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    } /* method resetProgress */

    private void startBlinking()
    {
        if ( blinker != null )
        {
            blinker.start();
        }
    } /* method startBlinking */

    /**
     * Acts only after setCurrentTime has cached currentTimeView; until then the blinker is left
     * running.
     */
    private void showCurrentTime()
    {
        if (    blinker != null
                && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }   /* if ( blinker != null && currentTimeView != null ) */
    } /* method showCurrentTime */

    /**
     * Asks the manager to load Audio58058_playlist.json with the given maximum age. The answer is
     * PLAYLIST_LOADED with the list staged, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist( long maxAgeInMillisecs )
    {
        Intent  intent = new Intent( "com.mivorio.dev452380.app449667.Audio58058.PlaylistManager.action.LOAD", null,
                                     this, Audio58058_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", "Audio58058_playlist.json" );
        intent.putExtra( "com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs );
        startService( intent );
    } /* method loadPlaylist */

    /**
     * Expands the refresh action when the menu item exists and clears progressRunning. Without the
     * item it only sets progressRunning, so a call made before onCreateOptionsMenu is started
     * there later.
     */
    private void startRefreshAnimation()
    {
        boolean     stopIt = true;

        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            stopIt = false;
        }   /* if ( refreshMenuItem != null ) */
        progressRunning = stopIt;
    } /* method startRefreshAnimation */

    /**
     * Also cancels a deferred start by clearing progressRunning.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressRunning = false;
    } /* method stopRefreshAnimation */

    /**
     * Only the MEDIA_MOUNTED state counts; read-only media does not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );

    } /* method isExternalStorageMounted */

    /**
     * False without a bound cache service or without a file name; otherwise the cache service
     * turns the name into a path that is checked on disk. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFilePresent( String filePath )
    {
        return    cacheService != null
               && filePath != null
               && filePath.length() > 0
               && new File( cacheService.getFilePath( filePath ) ).exists();
    } /* method isCachedFilePresent */

    /**
     * Carries the service's current track over into newPlaylist before the service gets it. When
     * the service list isEqualTo the old shown list the index step is skipped; when the service
     * list is not the same playlist as newPlaylist the service is left untouched. The service's
     * index is kept if it still points at its current item; otherwise that item is searched by
     * value, then by address. For example an item at index 4 of the old list and 6 of the new one
     * gives index 6.
     */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if (    audioService != null
             && newPlaylist != null )
        {
            Playlist    servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null )
            {
                Playlist.prepareSync();
                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    int         index = servicePlaylist.getCurrentIndex();

                    if (    index == -1
                         || !AudioItem.equalItems( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {   /* locate the service's current item in the new list */
                        AudioItem   currentItem = audioService.getCurrentItem();

                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOf( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }   /* if ( !servicePlaylist.isEqualTo( playlist ) ) */
                // The playback state is copied whenever the service had a list, even when the
                // index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }   /* if ( servicePlaylist != null ) */
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }   /* if ( audioService != null && newPlaylist != null ) */
    } /* method syncServicePlaylist */

    /**
     * With a real result, the description follows the title after two line breaks, and the
     * listener block lists online status, current and unique listeners, peak, maximum and bitrate,
     * one per line. A null result, or the very object LoadResult.empty() returns, keeps only the
     * title. Artist, album and year are blanked so those sections hide, and the description comes
     * from the item.
     */
    private void fillTrackInfo( AudioItem item,
                                LoadResult result )
    {
        String      shoutcastInfo;

        if (    result != null
             && result != LoadResult.empty() )
        {
            String  eol = System.getProperty( "line.separator" );

            trackInfoTitle = ( result.getDescription().length() > 0 ?
                               ( item.title + eol + eol + result.getDescription() ) : item.title );
            shoutcastInfo =    getString( result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol +
                               getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + eol +
                               getString( R.string.metadata_peak_listeners, result.peakListeners ) + eol +
                               getString( R.string.metadata_max_listeners, result.maxListeners ) + eol +
                               getString( R.string.metadata_bitrate, result.bitrate );
        }   /* if ( result != null ) */
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } /* method fillTrackInfo */

    /**
     * The lookup state is cleared at once and the dialog work is posted to the main-thread
     * handler, so callbacks on other threads can call this. The posted work removes the progress
     * dialog, fills the fields, resets the scroll to the top and shows dialog 2.
     */
    void showTrackInfo( final AudioItem item,
                                final LoadResult result )
    {
        infoTask = null;
        pendingItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
                          {
                              @Override
                              public final void run()
                              {
                                  removeDialog( 3 /* getting track info */ );
                                  fillTrackInfo( item, result );
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  showDialog( 2 /* show track info */ );
                                  isNewUrl( item.uri );
                              }
                          }
            );
        }   /* if ( handler != null ) */
    } /* method showTrackInfo */

    /**
     * False for a null address or one equal to lastFailedUrl.
     */
    private boolean isNewUrl( String url )
    {
        return url != null && !url.equals( lastFailedUrl );

    } /* method isNewUrl */

    /**
     * Ends the lookup once its result is in, so a new one can start; as showTrackInfo does first.
     */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    } /* method resetTrackInfo */

    /**
     * The details, once filled, open at their top.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    } /* method prepareTrackInfo */

    /**
     * Drops the details dialog shown before, so the next showDialog( 2 ) builds it afresh.
     */
    void refreshTrackInfoDialog()
    {
        removeDialog( 2 /* show track info */ );
    } /* method refreshTrackInfoDialog */

    /**
     * Passes a lookup result to showTrackInfo for its item, and when the task stops clears the
     * lookup state and showingTrackInfo.
     */
    private class AssetLoadCallback
        implements ProgressCallback
    {
        Audio58058  activity;
        AudioItem   item;

        AssetLoadCallback( Audio58058 activity,
                           AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        } /* constructor */

        @Override
        public void onProgressStart( ProgressTask task )
        {
        }

        @Override
        public void onResult( LoadResult loadResult )
        {
            activity.showTrackInfo( item, loadResult );

        } /* method onResult */

        @Override
        public void onProgressStop( ProgressTask task )
        {
            activity.infoTask = null;
            activity.showingTrackInfo = false;
            activity.pendingItem = null;

        } /* method onProgressStop */

    }   /* inner class AssetLoadCallback */

    /**
     * Behaves like AssetLoadCallback: results go to showTrackInfo, and stopping clears the lookup
     * state.
     */
    private class RemoteLoadCallback
        implements ProgressCallback
    {
        Audio58058  activity;
        AudioItem   item;

        RemoteLoadCallback( Audio58058 activity,
                            AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        } /* constructor */

        @Override
        public void onProgressStart( ProgressTask task )
        {
        }

        @Override
        public void onResult( LoadResult loadResult )
        {
            activity.showTrackInfo( item, loadResult );

        } /* method onResult */

        @Override
        public void onProgressStop( ProgressTask task )
        {
            activity.infoTask = null;
            activity.showingTrackInfo = false;
            activity.pendingItem = null;

        } /* method onProgressStop */

    }   /* inner class RemoteLoadCallback */

    /**
     * Removes the progress dialog and shows dialog 2 with only the item's own title and
     * description, scrolled to the top; it touches dialogs, so it must run on the main thread, as
     * through the handler.
     */
    private class AssetFailureAction implements Runnable
    {
        AudioItem       item;
        Audio58058      activity;

        AssetFailureAction( Audio58058 activity, AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        } /* constructor */

        @Override
        public void run()
        {
            activity.removeDialog( 3 /* getting track info */ );
            activity.showingTrackInfo = true;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showDialog( 2 /* show track info */ );
        } /* method run */

    }   /* inner class AssetFailureAction */

    /**
     * Only removes the progress dialog, leaving no details shown.
     */
    private class NoInfoAction implements Runnable
    {
        Audio58058  activity;

        NoInfoAction( Audio58058 activity )
        {
            this.activity = activity;
        } /* constructor */

        @Override
        public void run()
        {
            activity.removeDialog( 3 /* getting track info */ );
        } /* method run */

    }   /* inner class NoInfoAction */

}
