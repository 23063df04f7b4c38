/*
 * Runs playlist work on the background thread of an IntentService: load a playlist file, expand
 * the loaded playlist from string-array resources, save it, or cancel. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can query progress from any ContextWrapper without binding. Results go out as local
 * broadcasts, and the current playlist lives in the static loadedPlaylist, so an EXPAND or SAVE
 * intent works on whatever an earlier LOAD or EXPAND left there. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

public class Audio58061_PlaylistManager extends IntentService {

	private static final String INTENT_SERVICE_NAME				= "Audio58061_PlaylistManager";
	private static final String PACKAGE_AND_OBJECT				= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.";
	private static final String PREFS_NAME_PRIVATE				= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager";
	private static final String STATUS							= "STATUS";

	private static final String ACTION_LOAD						= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND					= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE						= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL					= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= "com.mivorio.dev452380.app449667.Audio58061.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME					= "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS					= "com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; this is how a cancel reaches an in-progress load.
	 */
	private volatile Playlist.PlaylistFile	playlistFile;
	private volatile boolean				cancelled;
	private 	     LocalBroadcastManager	broadcastManager;
	
	private volatile PlaylistStatus 			status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander	playlistExpander;

	/**
	 * Static, so the playlist outlives any one service instance and is shared by every intent
	 * handled in the process.
	 */
	private static Playlist		loadedPlaylist;
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio58061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file never goes stale; without this extra, onHandleIntent falls
		// back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	
	public Audio58061_PlaylistManager() {
		super(INTENT_SERVICE_NAME);
	}
		
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; valueOf works because setStatus
	 * always stores PlaylistStatus.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_PRIVATE, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		
		return status;
	}
	
	/**
	 * Action and broadcast names start with this prefix, but the EXTRA_ keys do not.
	 */
	public	static String 		getActionPrefix()	{ return PACKAGE_AND_OBJECT; }
	
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename		Name of the playlist file.
	 * @param maxAgeMillis	Number of milliseconds a file can be old before
	 * 						it has gone stale. Values of 0 or less never go stale.
	 * @return				The loaded playlist, or null if it is stale or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		long now 			= 0;
		Playlist playlist 	= null;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark this load
		// CANCELLED.
		this.playlistFile = new Playlist.PlaylistFile();
		
		if (this.playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading is not counted toward
				// the file's age.
				now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				
				// A cancelled or failed load sets no status here, so it stays LOADING and null is
				// returned.
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					
					// We were cancelled or had a problem
					
				} else {
					
					long fileAge = now - this.playlistFile.timestamp;
					
					// Example: with maxAgeMillis of one day (86,400,000) and a file written two
					// days ago, fileAge is 172,800,000, so the file is STALE. A timestamp in the
					// future gives a negative age and counts as stale too.
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
						
						// File is stale.
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						// File is recent enough, so use it.
						playlist = this.playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Status is FRESH even when cancelled, but the audio service is told about
						// the playlist only if no cancel has arrived.
						if (!cancelled) {
							AudioService.onPlaylistLoaded(playlist);
						}
						
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				
				// Must be caught before IOException, its superclass, so a missing file is reported
				// as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	
	private void savePlaylist(Playlist playlist, String filename) {
    	
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. The error
		// broadcast never carries a playlist id.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		
    		setStatus(PlaylistStatus.SAVING);
    		
    		this.playlistFile = new Playlist.PlaylistFile(playlist);
    		if (this.playlistFile != null) {
	    		try {
					this.playlistFile.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		// Returning here is the only way to skip the ERROR_SAVING path below.
		    		sendPlaylistSaved(filename);
		    		return;
	    		} catch (IOException ioe) {
	    			ioe.printStackTrace();
	    		}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the preference feeds the static readers.
	 * Call this before sendError so the broadcast carries the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = null;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME_PRIVATE, Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Filename and id are added only when not null, so receivers must handle either extra being
	 * absent.
	 */
	private void sendError(String filename, String id) {
		Intent intent = null;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Sets the process-wide playlist that a later SAVE or EXPAND intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**************************************************************
	 * 
	 *   Shut down the service by shutting down anything still running.
	 * 
	 *************************************************************/
	@Override
	public void onDestroy() {
		
		// While SAVING, the file object is left alone. Only a load that is still pending or
		// running gets marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((this.playlistFile != null) && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				// Cancel the file, if still loading
				this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}	
		}
		
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			// Cancel the playlist expander, if still running
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist 		= null;
				String filename			= intent.getStringExtra(EXTRA_FILENAME);
				// DAY_IN_MILLIS applies only when the intent lacks the extra; createLoadIntent
				// always passes 0.
				long maxAge				= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					
				} else  {
					playlist = loadPlaylist(filename, maxAge);
					
					// Checked after the load returns, because a cancel from onStartCommand can
					// arrive while the file is being read.
					if (cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					
					// null here means the status is already STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING after a silent failure. EXTRA_STATUS tells receivers which of
					// these applies.
					if (playlist == null) {
						// Could not load or playlist is stale.
						
						// Send a message that playlist could not be loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
						
						return;
					}
					
					if (playlist != null) {
						
						// Send a message that playlist was loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers can read it through
						// getCurrentPlaylist.
						Audio58061_PlaylistManager.loadedPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist 		playlist 			= null;
				String			filename			= null;
				boolean			saveAfterExpanding	= false;

				// Read once into a local, so every later step uses the same playlist even if the
				// static field changes.
				Playlist loadedPlaylist = Audio58061_PlaylistManager.loadedPlaylist;
				
				if (loadedPlaylist != null) {
					playlist 	      =	null;
					
					String id 			= loadedPlaylist.id;
					// Each of the four resource ids falls back to 0 when the extra is missing.
					int		urlsResId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int		titlesResId 	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int		descrResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename				=  intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding 	= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					
					// This check runs before any resources are read, so a cancel that has already
					// arrived costs no expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, loadedPlaylist.id);
						return;
					}
					
					if (loadedPlaylist != null) {
						Resources res = getResources();
		    			
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can call cancel
							// on it while expand runs.
							this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							
							if (this.playlistExpander != null) {
								String[] names 		= res.getStringArray(urlsResId);
								String[] titles 	= res.getStringArray(titlesResId);
								String[] desc 		= res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
	
								// Copies the loaded playlist's metadata so the expanded playlist
								// keeps its creator, image, annotation, info and class name.
								this.playlistExpander.creator    = loadedPlaylist.creator;
								this.playlistExpander.image      = loadedPlaylist.image;
								this.playlistExpander.annotation = loadedPlaylist.annotation;
								this.playlistExpander.info       = loadedPlaylist.info;
								this.playlistExpander.className  = loadedPlaylist.className;
								
								playlist = this.playlistExpander.expand(names, titles, desc, trackTypes).build();
							}
						}
					}
					
					// Checked after expansion, because cancel can be called on the expander from
					// the main thread during expand.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, id);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is notified before the broadcast and before the static
						// playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, id);
						return;
					}
					
					if (playlist  != null) {
						// Send a message that playlist was expanded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replacing the static playlist means a later SAVE intent writes the
						// expanded version, not the original.
						Audio58061_PlaylistManager.loadedPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					// With nothing loaded there is neither a playlist id nor a filename to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. With no earlier successful LOAD or EXPAND
				// in this process it is null, and savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio58061_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker, so this volatile flag is how the worker learns of the cancel.
				cancelled = true;
				
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				
				// Stops the service, which leads to onDestroy and its own cancel checks.
				stopSelf();
				
			}
		}
		
		// The superclass call still queues the intent, so CANCEL also reaches onHandleIntent,
		// where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}	
}
