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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it acts without waiting behind queued work. The
 * status is persisted so the static readers work even when no instance is running.
 */
public class Audio58060_PlaylistManager extends IntentService {
	
    /**
     * Volatile because onStartCommand and onDestroy on the main thread touch these fields while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistFile loader;
    volatile private Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance and can be read through getCurrentPlaylist from
	 * other components.
	 */
	private static Playlist currentPlaylist;
    volatile private boolean cancelled;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

	static final String ACTION_LOAD = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.SAVE";
	
	// Intent type for when a playlist has been saved to the local storage
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent type for when a playlist could not be loaded. Extras - status and playlist file name 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Intent type for when a playlist has been loaded
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Intent type for when a playlist has been expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Status (e.g. error) variable in intent
	private static final String EXTRA_STATUS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS";
	
	// Playlist file name variable in a playlist loading and saving intent
	static final String EXTRA_FILENAME = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME";
	
	// Unique playlist ID variable in playlist broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID";
	
	// Resource ID for the list of audio files in a playlist expanding intent
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID for the list of audio file titles in a playlist expanding intent
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID for the list of audio file descriptions in a playlist expanding intent
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID for the list of audio file types in a playlist expanding intent
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Should the playlist be saved after it's expanded?
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.action.CANCEL";
	
	private static final String PREF_NAME = "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager";
	private static final String STATUS_IDENTIFIER_KEY = "STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Audio58060_PlaylistManager() {
		super("Audio58060_PlaylistManager");		
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
 	/**
 	 * A max age of 0 skips the age check. LOAD intents built without this extra get a one-day
 	 * limit instead.
 	 */
 	static Intent createLoadIntent(Context context, String filename) {		
 		Intent intent = new Intent(ACTION_LOAD, null, context, Audio58060_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		 		
	}
 	
 	/**
 	 * Reads the persisted status, so it reflects the last value written by any instance, not just
 	 * a running one.
 	 */
 	static boolean isLoadingOrExpanding(ContextWrapper context) {
 		PlaylistStatus status = readStatus(context);
 		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 	}
 	
 	static boolean isExpanding(ContextWrapper context) {
 		return readStatus(context) == PlaylistStatus.EXPANDING; 		
 	}
 	
 	static boolean isSavingOrExpanding(ContextWrapper context) {
 		PlaylistStatus status = readStatus(context);
 		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 	}
 		
 	static Playlist getCurrentPlaylist() {
 		return currentPlaylist;
 	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio58060_PlaylistManager.currentPlaylist = playlist;
	}

	
	/**
	 * 
	 * @param filename Name or full path of the playlist file
	 * @param maxAgeMillisecs Max age of the playlist file in milliseconds. The playlist is not read if the file is older than this age. If 0, skip check
	 * @return The playlist read from local storage. Null if not found, if loading was cancelled, or if it's too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before opening, so the file's age is measured against the
                // moment loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Check if load was cancelled before it was complete. Then we should skip it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check age of the playlist referene file
                    long ageMillisecs = now - loader.timestamp;

                    // If we have a limitation on max age of the file, check the actual age of the file
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Unless a cancel came, AudioService is notified here, before the LOADED
                        // broadcast is sent from onHandleIntent.
                        if (!cancelled) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }

                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

	/**
	 * Keeps an in-memory copy for broadcast extras and a persisted copy for the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_IDENTIFIER_KEY, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_IDENTIFIER_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name, so renaming a PlaylistStatus constant breaks reading previously stored
				// values.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_IDENTIFIER_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		
		// Store info about the status
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable because setStatus runs on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Matches the prefix of the action and broadcast names. The EXTRA_ keys use a shorter prefix
	 * without "Audio58060.".
	 */
	public static String getActionPrefix() {
		return  "com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.";
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The field now holds the saving loader, so CANCEL can reach it. onDestroy leaves it alone
		// while the status is SAVING.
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
	 * Runs on the main thread before the intent is queued. The cancelled flag is never cleared, so
	 * it applies to all later LOAD and EXPAND work of this instance. The CANCEL intent still
	 * reaches onHandleIntent, where no branch matches it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if it's a cancel command
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				// Set a flag to denote that all current tasks should be cancelled
				cancelled = true;
				
				// Tell the loader and the expander to stop
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service, so intents still queued are not handled. onDestroy then
				// signals the running loader or expander.
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

		        final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Retrieve age limit of the file, if set
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
		        Playlist playlist = loadPlaylist(filename, maxAge);
		        
				// Cancellation is checked after loading and takes precedence even if a playlist
				// was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// Don't expand at the moment. Set current playlist to the loaded one
					if (playlist != null) {
	                	Intent loadedIntent = new Intent();
	            		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	               		
	                	// Set the current playlist to the one just loaded
						currentPlaylist = playlist;

	                	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                	broadcastManager.sendBroadcast(loadedIntent);
	                	
					}
            	} else {
            		
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               		// Carries the last status set: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
               		// loading stopped without an exception.
               		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
               		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcastManager.sendBroadcast(notLoadedIntent);
                	
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Clone the existing playlist into a new playlist
            	Playlist existingPlaylist = currentPlaylist;
            	
            	// Nothing to expand without a current playlist
            	if (existingPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	String playlistId = existingPlaylist.id;
            	// All four resource IDs must be supplied. A missing extra yields 0, which is not a
            	// valid ID for getStringArray.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename disables saving. A null filename passes this check, but
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	
            	// Check if task was cancelled
            	if (cancelled) {
            		expandedPlaylist = null;
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, existingPlaylist.id);
    				return;
            	}
            	else if (existingPlaylist != null) {	
            		Resources resources = getResources();
            		
            		if (resources != null) {
	            		
		            	// Assigned to the field before the tracks are added so CANCEL and
		            	// onDestroy can stop it.
		            	expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
		            	
		            	if (expander != null) {
			            	String[] files = resources.getStringArray(filesResId);
			        		String[] titles = resources.getStringArray(titlesResId);
			        		String[] descriptions = resources.getStringArray(descriptionsResId);
			        		String[] trackTypes = resources.getStringArray(trackTypesResId);
			        		expander.description = existingPlaylist.description;
			        		expander.imageUrl = existingPlaylist.imageUrl;
			        		expander.author = existingPlaylist.author;
			        		expander.link = existingPlaylist.link;
			        		expander.className = existingPlaylist.className;
			        		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            	}
            		} else {
                		expandedPlaylist = null;
            		}
            	}
            	
				// An expander cancellation wins over any built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService receives the expanded playlist; currentPlaylist is replaced below.
                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                
                	// Replace the current playlist with the expanded version
                	if (expandedPlaylist != null) {
	                	Intent expandedIntent = new Intent();
	            		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                	currentPlaylist = expandedPlaylist;
	                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                	
	                	broadcastManager.sendBroadcast(expandedIntent);
                	}
                	
                	// Should we save the playlist after expanding?
                	if (saveAfterExpanding) {
                		// Runs after the EXPANDED broadcast. The status moves from EXPANDED to
                		// SAVING, then to SAVED or ERROR_SAVING.
                		savePlaylist(expandedPlaylist, filename);
                	}
            	}
            	else {
                	// Error expanding
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}

            } else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again unless its input check fails.
    			setStatus(PlaylistStatus.SAVING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(currentPlaylist, filename);

            }

        }
	}

    private void broadcastPlaylistSaved(String filename) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * All failures share one ERROR action, and the status extra tells them apart. The filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction("com.mivorio.dev452380.app449667.Audio58060.PlaylistManager.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(errorIntent);
    }
	
	/**
	 * The loader is not cancelled during SAVING so a save is not cut off. A running or pending
	 * expander is always cancelled.
	 */
	@Override 
	public void onDestroy() {
		
		// Stop a running loader unless it is saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // Tell the loader to stop
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel(); // Tell the expander to stop
			}
		}
		
		super.onDestroy();
		
	}

}
