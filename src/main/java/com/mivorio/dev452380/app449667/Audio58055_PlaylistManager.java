/*
 * Runs playlist loading, expansion and saving as queued background work, each started by an Intent
 * action and reported through local broadcasts. A LOAD reads a playlist file through
 * Playlist.PlaylistFile, rejects it when it is older than a maximum age, and publishes it in the
 * static loadedPlaylist. EXPAND and SAVE then work on that shared playlist: EXPAND builds a new
 * one from four string-array resources through Playlist.PlaylistExpander and may save it
 * afterwards. Each status change is written both to a field and to private SharedPreferences,
 * where readStatus and the static is... helpers read it from any context. A CANCEL is handled in
 * onStartCommand, which sets flags that the worker checks at fixed points and then stops the
 * service.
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

public class Audio58055_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
    * setCurrentPlaylist. EXPAND and SAVE read it, so a LOAD or a call to setCurrentPlaylist must
    * come first. Without that, EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * In-memory copy of the last status passed to setStatus; sendErrorBroadcast and onDestroy read
    * this field rather than the stored preference.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by onStartCommand on the calling thread and read by onHandleIntent on the worker thread,
    * which is why it and the two worker fields below are volatile.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile Playlist.PlaylistFile playlistStorage;

   public Audio58055_PlaylistManager()
   {
      super("Audio58055_PlaylistManager");
   }

   /**
    * Builds an intent whose action matches the LOAD branch of onHandleIntent. If the max-age extra
    * were left out, onHandleIntent would fall back to one day.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent pmIntent;

      pmIntent = new Intent("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.action.LOAD", null, context, Audio58055_PlaylistManager.class);
      pmIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 disables the staleness check, so the playlist is always loaded
      pmIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return pmIntent;
   }

   /**
    * Returns null when the file is missing, unreadable, stale, cancelled or failed. In
    * the last two cases the status set by the caller is left as it is.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      long now;
      long age;
      Playlist playlist;
      PlaylistStatus notLoadedStatus;

      // Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
      // load as cancelled while it runs.
      playlistStorage = new Playlist.PlaylistFile();
      playlist = null;
      notLoadedStatus = null;
      if (playlistStorage != null)
      {
         try
         {
            // Taken before the file is read, so the time spent loading does not count towards the
            // file's age.
            now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
            {
               age = now - playlistStorage.timestamp;
               // A max age of zero or less skips the check. Otherwise the age must lie between 0
               // and the maximum. For example, with the one-day default, a file stamped two hours
               // ago has age 7,200,000 ms and is read, while a timestamp in the future gives a
               // negative age and leads to STALE.
               if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
               {
                  playlist = playlistStorage.read(this);
                  // FRESH is written before AudioService is told, and AudioService is skipped if a
                  // CANCEL arrived during the read. The playlist is still returned in that case,
                  // and onHandleIntent then reports the cancellation.
                  setStatus(PlaylistStatus.FRESH);
                  if (!cancelled)
                  {
                     AudioService.onPlaylistLoaded(playlist);
                  }
               }
               else
               {
                  notLoadedStatus = PlaylistStatus.STALE;
               }
            }
         }
         catch (FileNotFoundException ex)
         {
            notLoadedStatus = PlaylistStatus.NOT_FOUND;
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            notLoadedStatus = PlaylistStatus.ERROR_LOADING;
         }
         // Only the not-found, stale and I/O-error cases change the status here; a successful read
         // has already set FRESH.
         if (notLoadedStatus != null)
         {
            setStatus(notLoadedStatus);
         }
      }
      return playlist;
   }

   /**
    * Reads the status that writeStatus persisted, so any component with a context can see the last
    * state written by any instance of this service. A missing key gives UNKNOWN.
    * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not one of the
    * enum's constant names.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs;
      String name;

      prefs = contextWrapper.getSharedPreferences("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(name);
      }
      return status;
   }

   /**
    * The prefix is shared by the action and broadcast names used here. Extra keys use a different
    * prefix that lacks the Audio58055 part.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist()
   {
      return loadedPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      Audio58055_PlaylistManager.loadedPlaylist = playlist;
   }

   /**
    * Null, empty and I/O-failure cases share one exit at the end of the method, which sets
    * ERROR_SAVING and sends the error broadcast. The local status shadows the field.
    * sendErrorBroadcast reads the field, which setStatus has just updated.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      PlaylistStatus status = null;

      if (playlist == null || filename == null || "".equals(filename))
      {
         status = PlaylistStatus.ERROR_SAVING;
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         playlistStorage = new Playlist.PlaylistFile(playlist);
         if (playlistStorage != null)
         {
            try
            {
               playlistStorage.save(this, filename);
               // SAVED is written before the broadcast, so receivers that call readStatus already
               // see the finished state.
               setStatus(PlaylistStatus.SAVED);
               sendSavedBroadcast(filename);
            }
            catch (IOException ex)
            {
               status = PlaylistStatus.ERROR_SAVING;
               ex.printStackTrace();
            }
         }
      }
      if (status != null)
      {
         setStatus(status);
         sendErrorBroadcast(filename, null);
      }
   }

   private void sendSavedBroadcast(String filename)
   {
      Intent intent;

      intent = new Intent();
      intent.setAction("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(intent);
   }

   /**
    * The field and the preference are updated together. Code inside the service reads the field,
    * and code outside it reads the preference.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      writeStatus("STATUS", status);
   }

   private void writeStatus(String key, PlaylistStatus value)
   {
      SharedPreferences.Editor editor;
      SharedPreferences prefs;

      prefs = getSharedPreferences("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
         editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, value.name());
            // commit writes synchronously, so the value is persisted before the caller moves on to
            // send a broadcast.
            editor.commit();
         }
      }
   }

   /**
    * The status extra comes from the status field, so setStatus must be called before this method
    * for the broadcast to carry the right reason. The filename and playlist-id extras are added
    * only when they are non-null.
    */
   private void sendErrorBroadcast(String fileName, String playlistId)
   {
      Intent intent;

      intent = new Intent();
      intent.setAction("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS", status.name());
      if (fileName != null)
      {
         intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", fileName);
      }
      if (playlistId != null)
      {
         intent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   /**
    * These helpers reflect the last persisted status, not a live query of the service.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status;

      status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status;

      status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Created in onCreate, which runs before any intent is handled, so every broadcast method can
    * use it.
    */
   private LocalBroadcastManager broadcaster;

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Unfinished file work is cancelled unless a save is in progress
      if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
      {
         playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      int filesId;
      int titlesId;
      int descriptionsId;
      int typesId;
      boolean saveAfterExpanding;
      long maxAge;
      String action;
      String playlistId;
      String filename;
      Playlist playlist, expandedPlaylist;
      Resources resources;

      if (intent != null)
      {
         action = intent.getAction();

         if ("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load,
            // including the empty-filename case just below.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME");
            maxAge = intent.getLongExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
            }
            else
            {
               playlist = loadPlaylist(filename, maxAge);
               // Cancellation takes priority over any result, so a playlist that was read while a
               // CANCEL arrived is neither published nor announced.
               if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               }
               else if (playlist == null)
               {
                  // The status extra carries the reason set in loadPlaylist, for example
                  // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the cases apart.
                  Intent loadBroadcastIntent = new Intent();
                  loadBroadcastIntent.setAction("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  loadBroadcastIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.STATUS", status.name());
                  loadBroadcastIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(loadBroadcastIntent);
               }
               else if (playlist != null)
               {
                  Intent loadBroadcastIntent = new Intent();
                  loadBroadcastIntent.setAction("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
                  // playlist.
                  Audio58055_PlaylistManager.loadedPlaylist = playlist;
                  loadBroadcastIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME", filename);
                  loadBroadcastIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(loadBroadcastIntent);
               }
            }
         }
         else if ("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            expandedPlaylist = null;
            // Expansion always starts from the shared playlist that was last loaded or set, never
            // from a file.
            playlist = loadedPlaylist;
            if (playlist != null)
            {
               // The id is captured before expansion, so the cancellation broadcast below still
               // names the playlist that was being expanded.
               playlistId = playlist.id;
               // The four resource-id extras default to 0. Each must name a string array, because
               // all four are passed to Resources.getStringArray.
               filesId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TITLES_RES_ID", 0);
               descriptionsId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               typesId = intent.getIntExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME");
               // Saving needs the flag set and a non-empty filename. A null filename passes this
               // test, and savePlaylist then reports ERROR_SAVING.
               saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  resources = getResources();
                  if (resources != null)
                  {
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (playlistExpander != null)
                     {
                        // Metadata is copied from the source playlist, so the expanded playlist
                        // keeps the same title, author, description, image and class name.
                        playlistExpander.title = playlist.title;
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.className = playlist.className;
                        // The four arrays are passed in the same order, files, titles,
                        // descriptions, types, and build() returns a new Playlist.
                        expandedPlaylist = playlistExpander.expand(resources.getStringArray(filesId),
                                                                   resources.getStringArray(titlesId),
                                                                   resources.getStringArray(descriptionsId),
                                                                   resources.getStringArray(typesId)).build();
                     }
                  }
               }
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before loadedPlaylist is replaced and the broadcast is
                  // sent. A following SAVE therefore writes the expanded playlist.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expandBroadcastIntent = new Intent();
                  expandBroadcastIntent.setAction("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  Audio58055_PlaylistManager.loadedPlaylist = expandedPlaylist;
                  expandBroadcastIntent.putExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  broadcaster.sendBroadcast(expandBroadcastIntent);
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, playlist.id);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
            }
         }
         else if ("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.action.SAVE".equals(action))
         {
            // SAVING is persisted here before savePlaylist runs its own checks, so a null playlist
            // or filename still moves from SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlist = loadedPlaylist;
            filename = intent.getStringExtra("com.mivorio.dev452380.app449667.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
         }
         else if ("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action;

      if (intent != null)
      {
         action = intent.getAction();
         // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
         // effect while earlier intents are still being processed on the worker thread. The intent
         // is still passed to super, which queues it, and the CANCEL branch of onHandleIntent does
         // nothing with it.
         if ("com.mivorio.dev452380.app449667.Audio58055.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            if (playlistStorage != null)
            {
               playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any unfinished file or
            // expansion work that is still pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
