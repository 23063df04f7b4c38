/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a field for broadcasts and persists it to private
 * SharedPreferences, so the static helpers can check progress from any context. The last loaded or
 * expanded playlist sits in a static field that expand and save read. A cancel intent takes effect
 * first in onStartCommand on the main thread, which sets the cancel flag and cancels the active
 * loader or expander before the worker thread dequeues it.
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
 * Requests arrive as intents whose actions are getActionPrefix() plus "action.LOAD",
 * "action.EXPAND", "action.SAVE" or "action.CANCEL".
 */
public class Audio58059_PlaylistManager extends IntentService
{
	
	
	/**
	 * Static, so the playlist stays reachable between requests and from other components through
	 * getCurrentPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; loading and saving both reuse this one field.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and not cleared anywhere here, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Read by broadcastError and the not-loaded broadcast, so callers must call setStatus before
	 * sending them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private LocalBroadcastManager localBroadcastManager;
	
    public Audio58059_PlaylistManager() 
    {
        super("Audio58059_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is. An intent without
     * this extra would fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio58059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the parsed playlist only when the file loads, is not cancelled or failed, and passes
     * the age check; every other path returns null with the status left at NOT_FOUND,
     * ERROR_LOADING, STALE or unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistFile();
    	if (playlistLoader != null)
    	{
    		try 
    		{
    			// The time is taken before loading. A negative age, with timestamp after
    			// this moment, counts as stale.
    			long now = System.currentTimeMillis();
    			
    			playlistLoader.load(this, filename);
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
    			{
    				// Example: with a limit of 86,400,000 ms and a timestamp 1,000 ms after now,
    				// age is -1,000, so the age >= 0 test fails and the status becomes STALE.
    				long age = now - playlistLoader.timestamp;
    				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) // age ignored, or within the age limit
    				{
    					playlist = playlistLoader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					if (!cancelRequested)
    					{
    						// The playlist is still returned when a cancel arrived meanwhile;
    						// onHandleIntent then sees the flag and reports CANCELLED_LOADING
    						// instead of a load.
    						AudioService.onPlaylistLoaded(playlist);
    					}
    				}
    				else
    				{
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    		}
        	catch (FileNotFoundException e)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
		return playlist; // null if the playlist was not loaded
    }
    
    /**
     * Works without a running service because it reads the persisted copy written by saveStatus,
     * and returns UNKNOWN before any status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev452380.app449667.Audio58059.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		// Enum.valueOf throws IllegalArgumentException for a stored string that matches no
    		// PlaylistStatus constant.
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {

    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    
    }
    
    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding, so an expand answers true to both
     * checks.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix()
    {
    	return "com.mivorio.dev452380.app449667.Audio58059.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
 
    /**
     * A null or empty filename, a null playlist, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast. Only a completed save clears the error flag and sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean error = true;
    	
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
        	// Replaces whatever loader the last load left, so later cancel and onDestroy checks
        	// act on this saver.
        	playlistLoader = new Playlist.PlaylistFile(playlist);
        	if (playlistLoader == null)
        	{
        		return;
        	}
    		try 
    		{
    			playlistLoader.save(this, filename);
    			// The status is set before the broadcast, so a receiver that calls readStatus
    			// already sees SAVED.
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			error = false;
    		}
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        	}
    	}
    	
    	if (error)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}

    }

    /**
     * Updates the field used in broadcasts and the persisted copy read by readStatus. commit writes
     * synchronously, so the new value is readable as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status shares the single key "STATUS", so each call overwrites the last value.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev452380.app449667.Audio58059.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
    	{
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString(key, status.name());
        		editor.commit();
        	}
    	}	
    }
 
    /**
     * The STATUS extra comes from the status field, so callers set the failure status first.
     * FILENAME and PLAYLIST_ID are added only when non-null, which lets expand errors send the id
     * and load errors the filename.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
        	intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)
        {
        	intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Created before any intent is handled, since every broadcast in this class goes through
    	// it.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While a save runs, the shared loader field holds the saver, so it is left alone to let the
     * write finish; a loader or expander still pending or running is cancelled.
     */
    @Override
    public void onDestroy()
    {
    	// If save in progress, don't cancel the loader
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    		{
    			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // cancel if still in progress
    		}
    	}

    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}

    	super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) 
    {
        if (workIntent != null)
        {
        	String action = workIntent.getAction();
        	if ((getActionPrefix() + "action.LOAD").equals(action))
        	{
        		// Persisted right away, so isLoadingOrExpanding reports true for the whole load.
        		setStatus(PlaylistStatus.LOADING);
        		
        		String filename = workIntent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME");
        		// Missing extra means a one-day limit, while createLoadIntent always sends 0,
        		// which disables the age check.
        		long maxAgeMillis = workIntent.getLongExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        		
        		if (filename != null && !"".equals(filename))
        		{
        			boolean found = false;
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// Any of the three cancel signals outranks a loaded playlist, so a cancel that
            		// arrives after reading still ends in CANCELLED_LOADING.
            		if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) // load cancelled
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else 
            		{
            			if (playlist != null)
            			{
            				found = true;
                    		if (playlist != null)
                    		{
                                Intent intent = new Intent();
                                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
                                intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(intent);
                    		}
            			}
            			
            			
            			// Reached for stale, missing, unreadable or failed loads; the STATUS extra
            			// tells receivers which one.
            			if (!found)
            			{
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS", status.name());
                            intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(intent);
            			}
            		}
        		}
        		else
        		{
        			// invalid filename
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}


        	}
        	else if ((getActionPrefix() + "action.EXPAND").equals(action))
        	{
        		// The status is set before any check, so even the no-playlist error path briefly
        		// shows EXPANDING.
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist expandedPlaylist = null;
        		// Taken from the playlist a previous LOAD or EXPAND stored; with none loaded, the
        		// branch at the end reports ERROR_EXPANDING with neither id nor filename.
        		Playlist originalPlaylist = currentPlaylist;
        		
        		if (originalPlaylist != null)
        		{
            		String playlistId = originalPlaylist.id;
            		
            		int filesResId = workIntent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = workIntent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		String filename = workIntent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME");
            		// A null filename passes the empty-string test, so with the flag set
            		// savePlaylist still runs and then reports ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		
            		// Checked only before expansion starts; a cancel during expand is caught
            		// through playlistExpander.isCancelled below.
            		if (cancelRequested)
                	{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, originalPlaylist.id);
            			return;
                	}
            		else if (originalPlaylist != null)
            		{
    					Resources res = getResources();
    					if (res != null)
    					{
    	            		playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.sourceUrl);
    	            		if (playlistExpander != null)
    	            		{
    	    					// The four arrays are passed together to expand, which takes them
    	    					// as urls, titles, descriptions and track types in that order.
    	    					String[] urls = res.getStringArray(filesResId);
    	    					String[] titles = res.getStringArray(titlesResId);
    	    					String[] descriptions = res.getStringArray(descriptionsResId);
    	    					String[] trackTypes = res.getStringArray(trackTypesResId);
    	    					playlistExpander.title = originalPlaylist.title;
    	    					playlistExpander.artist = originalPlaylist.artist;
    	    					playlistExpander.album = originalPlaylist.album;
    	    					playlistExpander.year = originalPlaylist.year;
    	    					playlistExpander.className = originalPlaylist.className;
    	    					// The expander carries the original id, source URL and metadata,
    	    					// so the expanded playlist keeps the original's identity with the
    	    					// resource-listed tracks.
    	    					expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
    	            		}
    					}
            		}

            		// Check if cancelled while expanding
            		if (playlistExpander != null && playlistExpander.isCancelled())
            		{
            			// Takes precedence over a built result, so a playlist produced after
            			// cancellation is discarded, not announced.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
                	else
                	{
                		if (expandedPlaylist != null)
                		{
                			setStatus(PlaylistStatus.EXPANDED);
                			// AudioService is notified before the broadcast and before
                			// currentPlaylist is replaced.
                			AudioService.onPlaylistExpanded(expandedPlaylist);
                			
                    		if (expandedPlaylist != null)
                    		{
                                Intent intent = new Intent();
                                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(intent);
                    		}

                			// The save runs after the expanded broadcast and moves the status on
                			// to SAVING, then SAVED or ERROR_SAVING.
                			if (saveAfterExpanding)
                			{
                				savePlaylist(expandedPlaylist, filename);
                			}
                		}
                		else
                		{
                			// expanding failed
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, playlistId);
                		}
                	}
        		}
        		else
        		{
        			// no current playlist to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}


        	}
        	else if ((getActionPrefix() + "action.SAVE").equals(action))
        	{
        		// The status is set before the checks in savePlaylist, so it reads SAVING even
        		// when that call fails at once on a missing playlist or filename.
        		setStatus(PlaylistStatus.SAVING);
        		
        		// Saves whatever the last LOAD or EXPAND stored; when none is stored, savePlaylist
        		// reports ERROR_SAVING.
        		Playlist playlist = currentPlaylist;
        		String filename = workIntent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME");
        		
        		savePlaylist(playlist, filename);
        	}
        	else if ((getActionPrefix() + "action.CANCEL").equals(action))
        	{
        		// Nothing to do. onStartCommand sets cancel flag.
        	}
        }
        
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * reaches a busy worker without waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
        	if ((getActionPrefix() + "action.CANCEL").equals(action))
        	{
        		cancelRequested = true;
        		
        		if (playlistLoader != null)
        		{
        			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        		}
        		
        		if (playlistExpander != null)
        		{
        			playlistExpander.cancel();
        		}
        		
        		// Asks the service to stop, which leads to onDestroy and its cancellation checks.
        		stopSelf();
        	}
		}

		// The superclass queues the intent, so CANCEL still reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
