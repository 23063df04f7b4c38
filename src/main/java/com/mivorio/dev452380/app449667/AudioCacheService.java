/*
 * Runs as an Android service that keeps one audio cache map as current and coordinates helper
 * services that load, save, download and update cache entries. A download request queues a
 * FileDownloader job, marks the URL pending and raises activeDownloads. Four local broadcast
 * receivers, registered in onCreate, react to downloader, saver, loader and updater results: they
 * update the current map, rebroadcast events under this service's own AudioCache actions and lower
 * the count. When the count falls to zero, the map is saved if it changed since the last
 * successful save, and the foreground notification is dropped. Maps are shared through the static
 * cacheMaps table keyed by cache file name, which the saver and loader requests refer to by name
 * only.
 */
package com.mivorio.dev452380.app449667;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the public methods through the binder from onBind, and the constants at the end of
 * the class name the actions and extras this service accepts and sends.
 */
public class AudioCacheService extends Service implements CacheRequest {
	/**
	 * Set in onCreate; every event this service sends goes through it, so it must exist before any
	 * receiver or listener fires.
	 */
	LocalBroadcastManager broadcastManager;
	// Audio cache maps by file name, kept while the current audio cache changes
	private static Map<String, AudioCacheMap> cacheMaps;
	// Name of the audio cache that is currently saving
	private String savingFile;
	// Name of the audio cache that is currently loading
	private String loadingFile;
	// Time cache was last saved
	private long lastSaveTime;
	// Time the running save started; a successful save counts as made then
	private long saveStartTime;
	// Time of last change
	private long lastChangeTime;
	/**
	 * Cache file name that currentCache belongs to. Downloader broadcasts tagged with this name
	 * count as this service's own even when their URL is not in the map.
	 */
	private String currentKey = "";
	/**
	 * Name to load once a running save ends; the saver receiver loads and clears it, and loadCache
	 * clears it when that key starts loading.
	 */
	private String pendingKey = "";
	/**
	 * URLs queued or seen downloading and not yet seen to finish. It is null rather than empty
	 * when nothing is pending, so every reader checks for null.
	 */
	private Set<String> pendingUrls;
	/**
	 * Raised once per queued download in startForegroundNotification and lowered by finish, cancel
	 * and error results. It is clamped at zero, and reaching zero triggers a save and leaves the
	 * foreground.
	 */
	private int activeDownloads;

	/**
	 * Handles FileDownloader results. An event applies here when its cache name equals currentKey
	 * or its URL is in currentCache; a finished download for another cache is forwarded to
	 * AudioCacheUpdater instead.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Get the audio cache key
			String fileKey = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.AUDIO_CACHE_FILENAME");
			// A null or different cache name makes this false, so the event then matches only by
			// URL.
			boolean isCurrentKey = (fileKey != null && fileKey.equals(currentKey));

			// The URL goes into pendingUrls; because it is a set, a URL already added by download
			// stays a single entry.
			if ("com.mivorio.dev452380.app449667.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Get the url
				String url = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// If current cache or url exists in current cache
					if (isCurrentKey || currentCache.contains(url)) {
						String filePath = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.TO_PATH");
						currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
						addPending(url);
						broadcastDownloading(url, filePath);
					}
				}
			} else if ("com.mivorio.dev452380.app449667.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Get the url
				String url = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// For the current cache the count always drops. For another cache it drops
					// only while the URL is pending, so downloads this service never counted leave
					// activeDownloads alone.
					boolean decrementCount = isCurrentKey;
					// If the current cache or url exists in the current cache
					if (isCurrentKey || currentCache.contains(url)) {
						String filePath = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.TO_PATH");
						// Set it downloaded
						currentCache.setDownloaded(url, true);
						// Set status to downloaded
						currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						// If option to automatically play audio after downloading
						if (intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", false)) {
							// Get the launch intent
							PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT");
							// Try to send it
							if (pi != null) {
								// A cancelled PendingIntent is ignored, and the download is still
								// recorded.
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// If the url is pending
						if (isCurrentKey || isPending(url)) {
							decrementCount = true;
						}
						// The URL leaves pendingUrls before the count drops. A repeated result for
						// another cache's URL therefore finds it no longer pending and is not
						// counted twice.
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, filePath);
						// If one of the counted downloads
						if (decrementCount) {
							// If that was the last one
							activeDownloads--;
							// Clamping stops the count going below zero. For example, with a count
							// of 1 and two completions for the current key, the first brings it to
							// 0 and the second to -1, which is reset to 0; the save and
							// stopForeground run both times.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Save the current cache
								saveCurrentCache();
								// Passing true also removes the progress notification, which
								// shares the foreground notification's id.
								stopForeground(true);
							}
						}
					}
					// Let the updater record the download in the cache it belongs to
					if (!isCurrentKey) {
						// Get the to path
						String toPath = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.TO_PATH");
						// The updater request is sent only when cache name, URL and destination
						// path are all non-empty; it carries all three as extras.
						if (fileKey != null && fileKey.length() > 0 && url != null &&
								url.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent i = new Intent("com.mivorio.dev452380.app449667.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// All original extras are copied first, so the autoplay flag and
							// PendingIntent travel with the request. The updater receiver below
							// reads the same extras from the updater's SAVED broadcast.
							i.putExtras(intent.getExtras());
							i.putExtra("com.mivorio.dev452380.app449667.extra.AUDIO_CACHE_FILENAME", fileKey);
							i.putExtra("com.mivorio.dev452380.app449667.extra.KEY", url);
							i.putExtra("com.mivorio.dev452380.app449667.extra.PATH", toPath);
							// ContextCompat starts it as a foreground service on Android O and
							// later and uses plain startService on older versions.
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.mivorio.dev452380.app449667.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Get the url
				String fromUri = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If current cache or url exists in current cache
					if (isCurrentKey || currentCache.contains(fromUri)) {
						// Both values default to 0 when missing. The notification text is just the
						// file name, so "/x/y/a.mp3" shows "a.mp3".
						long progressBytes = intent.getLongExtra("com.mivorio.dev452380.app449667.extra.PROGRESS_BYTES", 0);
						long maxBytes = intent.getLongExtra("com.mivorio.dev452380.app449667.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.TO_PATH");
						toPath = getFileNameFromPath(toPath);
						Notification progressNotification = getNotificationBuilder()
								.setContentText(toPath)
								.setProgress((int) maxBytes, (int) progressBytes, false)
								.build();
						// Reusing the foreground id makes each update replace the ongoing download
						// notification instead of adding another one.
						notificationManager.notify(R.id.audio_download_notification,
								progressNotification);
					}
				}
			} else if ("com.mivorio.dev452380.app449667.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Get the url
				String url = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// If the current cache or url exists in the current cache
					if (isCurrentKey || currentCache.contains(url)) {
						// Set its state to cancelled
						currentCache.setStatus(url, CacheItem.CacheState.CANCELLED);
						// This uses the same counting rule as DOWNLOADED: the current cache always
						// counts, and another cache counts only while the URL is pending.
						boolean decrementCount = isCurrentKey;
						if (isCurrentKey || isPending(url)) {
							decrementCount = true;
						}
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						if (decrementCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev452380.app449667.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// If the current cache or url exists in the current cache
					if (isCurrentKey || currentCache.contains(url)) {
						// Set its state to error
						currentCache.setStatus(url, CacheItem.CacheState.ERROR);
						// A message from the downloader is rebroadcast with the URL. Without one,
						// broadcastError sends an empty file name and no message.
						String errMessage = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE");
						if (errMessage != null && errMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
							errorIntent.putExtra(EXTRA_FILE, url);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						// Counting follows the DOWNLOADED and CANCELLED branches, so an error also
						// ends the download for the count and can trigger the final save.
						boolean decrementCount = isCurrentKey;
						if (isCurrentKey || isPending(url)) {
							decrementCount = true;
						}
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						if (decrementCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the file named in savingFile, so outcomes of other saves are
	 * ignored. Every outcome clears savingFile and then starts any load waiting in pendingKey.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// lastSaveTime takes the save's start time, not the time now, so a change made
					// during the save stays unsaved. For example, a save starts at 1000, a status
					// changes at 1500 and the save ends at 2000: lastSaveTime 1000 is less than
					// lastChangeTime 1500, so hasPendingChanges stays true.
					lastSaveTime = saveStartTime;
					broadcastSaved(file);
					savingFile = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						// loadCache clears pendingKey itself when it starts the load. The
						// assignment after it covers the case where the key was already loading
						// and loadCache did nothing.
						loadCache(pendingKey);
						pendingKey = "";
					}
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// lastSaveTime is left unchanged, so a cancelled save keeps hasPendingChanges
					// true.
					broadcastCancelled(file);
					savingFile = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						loadCache(pendingKey);
						pendingKey = "";
					}
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// As with a cancelled save, lastSaveTime stays unchanged, so the next
					// saveCurrentCache tries again.
					broadcastError();
					savingFile = "";
					// If a file is waiting to be loaded
					if (pendingKey != null && pendingKey.length() > 0) {
						loadCache(pendingKey);
						pendingKey = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. A plain load applies to currentKey. A preload flagged
	 * MERGE_AND_DELETE folds another cache file into the current map and then deletes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
				// Results without a file name are dropped before either path runs.
				if (file == null || file.length() == 0) {
					return;
				}
				if (intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.MERGE_AND_DELETE", false)) {
					boolean preloadSucceeded = false;
					// A preload naming the current key is skipped, and no LOADED broadcast
					// follows.
					if (file != null && file.length() > 0 && !file.equals(currentKey)) {
						// Reads the preloaded map from cacheMaps under its file name. With no map
						// there, nothing is merged and nothing is broadcast.
						AudioCacheMap newCache = AudioCacheService.getCacheMap(file);
						if (newCache != null) {
							// Set delete listener
							newCache.deleteListener = deleteListener;
							// and status listener
							newCache.statusListener = statusListener;
							// The current map is merged into the preloaded one, which then becomes
							// currentCache. The map object changes, but currentKey does not.
							if (newCache != currentCache) {
								// merge with the current cache
								if (currentCache != null) {
									newCache.merge(currentCache);
								}
							}
							currentCache = newCache;
							// Save merge by putting it in cache maps.
							putCacheMap(currentKey, currentCache);
							preloadSucceeded = true;

							// Get the file path
							File deleteFile = getFileStreamPath(file);
							final String deletePath = deleteFile.getAbsolutePath();
							// If it exists
							if (deleteFile.exists()) {
								// delete it
								new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
									@Override
									public void onResult(boolean succeeded) {
										// Nothing to do here after delete
									}
								}).execute(deletePath);
							}
							// Flagging the name makes preload skip it from now on.
							markNotFound(AudioCacheService.this, file);
							// Discard this map since the file has been deleted
							if (file != null && file.length() > 0 && cacheMaps != null) {
								// Only the merged copy under currentKey remains once this entry is
								// dropped.
								cacheMaps.remove(file);
							}
						}
					}
					if (preloadSucceeded) {
						// Stamping the change time makes the merged map count as unsaved, so the
						// next saveCurrentCache writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
					}
				} else {
					// A plain load result applies only when its name is still currentKey.
					if (file.equals(currentKey)) {
						lastChangeTime = System.currentTimeMillis();
						// Merging is on, so the map now in cacheMaps for this name becomes current
						// and absorbs currentCache if that is a different object. loadingFile
						// still holds this name here, so if no map is found, switchFile registers
						// an empty one without asking for the load again.
						switchFile(file, true);
						if (file.equals(pendingKey)) {
							pendingKey = "";
						}
						loadingFile = "";
						broadcastLoaded(file);
					}
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
				// Loader cancellations apply only to the name in loadingFile.
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
				// If this was a request to preload and merge a cache
				if (intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.MERGE_AND_DELETE", false)) {
					// Recording the failed preload keeps preload from requesting the same missing
					// file again.
					markNotFound(AudioCacheService.this, file);
				} else {
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Error not applicable if this was a preload
				if (!intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.MERGE_AND_DELETE", false)) {
					// Only the name currently in loadingFile gets an error broadcast and is
					// cleared.
					String file = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FILENAME");
					if (file != null && file.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the AudioCacheUpdater requests that FileDownloaderReceiver forwards for
	 * downloads tagged with another cache name. KEY holds the download URL.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.PATH");
					// Autoplay fires only after the other cache has recorded the file.
					if (intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", false)) {
						// Get the launch intent
						PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT");
						// Try to send it
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The downloader receiver removes a URL from pendingUrls when it handles it,
					// so only a URL it left pending is counted here. Other keys still get a
					// DOWNLOADED broadcast but leave the count alone.
					if (isPending(key)) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.KEY");
				// Cancelled and failed updates send no broadcast; they only release a pending URL
				// and its count.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.KEY");
				// This follows the cancelled branch exactly: a pending key is released and may
				// trigger the final save.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Built once by getNotificationBuilder and reused for the start and progress notifications.
	 * Its content text is overwritten on each use.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Initial capacity for every AudioCacheMap this service creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * Each call counts one more active download. Calling startForeground again with the same id
	 * replaces the shown notification.
	 */
	private void startForegroundNotification(Notification notification){
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static, so maps outlive a service instance and are reachable by name from other components.
	 * The table is created on first put, a null map removes the entry, and a null or empty name is
	 * ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any put, or when no map is stored under the
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(filename);
		}
		return map;
	}

	/**
	 * Stores "notfound_" plus the key as true in the private "AudioCacheService" preferences.
	 * apply writes in the background, and this class never clears the flag.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the name, so the map is placed in cacheMaps under it first. A
	 * repeat request for the name already saving is ignored, which keeps saveStartTime at the
	 * first start.
	 */
	private void startSaving(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0 && cache != null) {
			if (!key.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(key, cache);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.FILENAME", key);
				savingFile = key;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound and returns false for a null or empty key or a
	 * missing entry.
	 */
	private static boolean isNotFound(Context context, String key) {
		boolean notFound = false;
		if (key != null && key.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_" + key, false);
			}
		}
		return notFound;
	}

	/**
	 * Listeners are reattached because maps in the static cacheMaps may still hold those of an
	 * earlier instance. With no map in memory, an empty map is registered under the key and a load
	 * is requested; mergeCurrent is not used in that case.
	 */
	private void switchFile(String key, boolean mergeCurrent) {
		AudioCacheMap newCache = getCacheMap(key);
		if (newCache == null) {
			currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
			currentCache.statusListener = statusListener;
			putCacheMap(key, currentCache);
			loadCache(key);
		} else {
			// Set delete listener
			newCache.deleteListener = deleteListener;
			// and status listener
			newCache.statusListener = statusListener;
			// If the current cache should be merged into the new one
			if (mergeCurrent) {
				// If this is not the first time to change files
				if (currentCache != null) {
					// If the current cache is not this one
					if (newCache != currentCache) {
						// merge with the current cache
						newCache.merge(currentCache);
					}
				}
			}
			currentCache = newCache;
		}
		// Set even when only an empty placeholder exists, so downloader results for this name
		// match isCurrentKey while the load runs.
		currentKey = key;
	}

	/**
	 * Requests AudioCacheLoader unless this key is already loading. The result reaches
	 * AudioCacheLoaderReceiver, which applies it only if the key is then currentKey.
	 */
	final void loadCache(String key) {
		if (key != null && key.length() > 0) {
			if (!key.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.FILENAME", key);
				loadingFile = key;
				startService(intent);
				if (key.equals(pendingKey))
					pendingKey = "";
			}
		}
	}
	/**
	 * Saves only if a status change or merge happened after the start of the last successful save.
	 */
	private void saveCurrentCache() {
		if (hasPendingChanges()) {
			startSaving(currentKey, currentCache);
		}
	}
	/**
	 * Unlike saveCurrentCache, this saves even without pending changes, so the outgoing map is
	 * written before switchCache replaces it.
	 */
	private void saveAndRequeue() {
		// Keep the current cache in the cache maps
		putCacheMap(currentKey, currentCache);
		// Save it now
		startSaving(currentKey, currentCache);
	}

	/**
	 * Attached to every map this service creates or adopts. A delete result becomes a DELETED
	 * broadcast or an error whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String url, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * All public methods and receivers act on this map. onCreate attaches the status listener, and
	 * onDestroy detaches both listeners and sets the map to null, which is why callers check it
	 * for null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);

	/**
	 * Every status change stamps lastChangeTime, which makes hasPendingChanges true until a save
	 * started after it succeeds.
	 */
	private CacheRequest.CacheStatusListener statusListener = new CacheRequest.CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is sent as the enum constant's name, for example DOWNLOADED, with the URL
			// under EXTRA_FILE.
			intent.putExtra(EXTRA_STATUS, newStatus.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, newStatus);
			}
		}
	};

	/**
	 * Both times start at 0, so a fresh instance has nothing to save until a change is stamped.
	 * Equal times count as saved.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates the set on first use, pairing with the reset to null when it empties.
	 */
	private void addPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(url);
	}
	/**
	 * Safe to call with a null URL or no pending set; both give false.
	 */
	final boolean isPending(String url) {
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	/**
	 * Republishes a completed download under this service's DOWNLOADED action, with the URL and
	 * the local path.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a download for a tracked URL starts, with its destination path.
	 */
	private void broadcastDownloading(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of queuing when an unforced download finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also used by deleteListener, so deletes started by a map and by deleteDownload produce the
	 * same broadcast.
	 */
	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Optional extra receiver of status changes, called after the status broadcast.
	 */
	private CacheRequest.CacheStatusListener listener;

	/**
	 * A silent, ongoing notification on CHANNEL_AUDIO_CACHE. setOnlyAlertOnce keeps repeated
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					CHANNEL_AUDIO_CACHE)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns the text after the last separator: "a/b/c.mp3" gives "c.mp3" and "x\\y.mp3" gives
	 * "y.mp3". A backslash is looked for only when there is no forward slash; null gives "", and a
	 * path without separators is returned as is.
	 */
	private static String getFileNameFromPath(String path) {
		if (path == null) {
			return "";
		}
		int p = path.lastIndexOf('/');
		if (p < 0) {
			p = path.lastIndexOf('\\');
		}
		if (p >= 0) {
			path = path.substring(p + 1);
		}
		return path;
	}

	/**
	 * This error carries an empty file name and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used when a delete fails, with the URL as the file and a message that includes the path.
	 */
	final void broadcastErrorMessage(String file, String errMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both saver and loader cancellations, so the file name is the only way to tell them
	 * apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for both plain loads and merged preloads, with the loaded file name.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent only for saves started by this service and matched through savingFile.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * All four are null until onCreate registers them; onDestroy unregisters and resets them, so
	 * each is registered at most once per instance.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O (API 26), so older versions skip this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_AUDIO_CACHE,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// VISIBILITY_SECRET keeps these download notifications off the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Ensure current cache exists
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		// Restore status listener
		currentCache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app449667.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app449667.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Each instance starts with no save in progress.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			// Each instance likewise starts with no load in progress.
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so this instance never sees that save's
		// result and lastSaveTime is not updated.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save runs only if changes are pending.
		saveCurrentCache();
		if (currentCache != null) {
			// Clear status listener
			currentCache.statusListener = null;
			// and delete listener
			currentCache.deleteListener = null;
		}
		// Public methods treat a null map as empty or no-op from here on.
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Called on service startup.
	 *
	 * @param intent Command to run.
	 * @param flags  Flags. Unused.
	 * @param startId Service start id. Unused.
	 * @return Integer with behavior flags. Uses START_NOT_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Nothing to do besides starting the service
		} else if (ACTION_SAVE_CACHE.equals(action)) {
			// Without a file name the save targets currentKey. If both are empty, startSaving does
			// nothing.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentKey != null && currentKey.length() > 0) {
					filename = currentKey;
				}
			}
			// ONLY_IF_CHANGED set to true skips the save unless hasPendingChanges; when it is
			// absent or false, the map is saved even if unchanged.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
				startSaving(filename, currentCache);
			}
		} else if (ACTION_LOAD_CACHE.equals(action)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentKey != null && currentKey.length() > 0) {
					filename = currentKey;
				}
			}
			// As with saving, an empty name falls back to currentKey, and loadCache ignores an
			// empty result.
			loadCache(filename);
		} else if (ACTION_SET_ITEM.equals(action)) {
			// Not handled here
		} else if (ACTION_DOWNLOAD.equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app449667.extra.OVERWRITE", false);
			boolean autoplayAfterDownload = intent.getBooleanExtra(
					"com.mivorio.dev452380.app449667.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT");
			// OVERWRITE becomes the force flag that bypasses the already-cached check.
			download(fromUri, overwrite, autoplayAfterDownload, autoplayIntent);
		} else if (ACTION_DELETE.equals(action)) {
			deleteDownload(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it until
		// something starts it again.
		return Service.START_NOT_STICKY;
	}

	/**
	 * An empty key does nothing, and the current key returns early. While currentKey is empty, the
	 * first named cache absorbs the unnamed map by merging. Otherwise the outgoing map is saved
	 * under its name and the new one is adopted without merging.
	 */
	public final void switchCache(String key) {
		if (key.length() > 0) {
			// If there is a current cache
			if (currentCache != null) {
				// Nothing to do if the current cache matches this one
				if (key.equals(currentKey)) {
					return;
				}
				// If there is no current key, merge the current cache into the new one
				if (currentKey == null || currentKey.length() <= 0) {
					switchFile(key, true);
					return;
				}
				saveAndRequeue();
			}
			switchFile(key,false);
		}
	}

	/**
	 * This and the next three setters forward to currentCache and do nothing once it is null.
	 */
	public final void setStatus(String url, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(url, status);
		}
	}

	public final void setProgress(String url, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(url, progress);
		}
	}

	public final void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setProgressAndStatus(url, progress, status);
		}
	}

	/**
	 * Sets the downloaded flag itself, not the status; status changes go through setStatus.
	 */
	public final void setComplete(String url, boolean completed) {
		if (currentCache != null) {
			currentCache.setDownloaded(url, completed);
		}
	}

	/**
	 * Returns true if the URL is already pending, already on disk, or was queued. Returns false
	 * with no cache, an empty URL, or unusable storage. Only a queued download starts the
	 * foreground notification and raises the count.
	 */
	public final boolean download(String fromURI, boolean force, boolean autoplay, PendingIntent
			autoplayIntent) {
		// Checked first, so repeated requests for a URL still in flight queue it only once.
		if (isPending(fromURI)) {
			return true;
		}
		if (currentCache != null && fromURI != null && fromURI.length() > 0) {
			// If not forced and url is cached
			if (!force && currentCache.isCached(fromURI)) {
				// Get path
				String path = currentCache.getFilePath(fromURI);
				File checkFile = new File(path);
				// If it exists
				if (checkFile.exists()) {
					currentCache.setStatus(fromURI, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromURI, path);
					return true;
				}
			}
			// If the cache storage can be used
			if (CacheSettings.isCacheAvailable()) {
				// Entering the foreground raises activeDownloads before the downloader has
				// started; that count is lowered by the downloader's finish, cancel or error
				// result.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				startForegroundNotification(notification);
				currentCache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
				// Create directory if needed
				File dir = new File(currentCache.getDirectory());
				dir.mkdirs();
				// The file name is stored before the request is built, so getFilePath below
				// returns the destination.
				String filename = currentCache.createFileName(fromURI);
				currentCache.setFileName(fromURI, filename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", fromURI);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.TO_PATH", currentCache.getFilePath(fromURI));
				intent.putExtra("com.mivorio.dev452380.app449667.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY", autoplay);
				// The tag lets results find their way back. If the cache is switched before the
				// download ends, the name no longer matches, and unless the URL is also in the new
				// map, the finished file is forwarded to AudioCacheUpdater for the tagged cache.
				intent.putExtra("com.mivorio.dev452380.app449667.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev452380.app449667.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev452380.app449667.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev452380.app449667.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				startService(intent);
				// This is added after the request starts; the later DOWNLOADING broadcast adds the
				// URL again with no effect.
				addPending(fromURI);
				return true;
			}
		}
		return false;
	}

	/**
	 * Never forces a download and never autoplays.
	 */
	public final boolean downloadFile(String fromUrl) {
		return download(fromUrl,false, false, null);
	}

	// Get the current audio cache folder
	public final String getCacheDirectory() {
		// Returns an empty path once the service has dropped its map.
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The cancel request is tagged with
	 * currentKey, like the download request.
	 */
	public final void cancelDownload(String url) {
		if (currentCache != null && url != null && url.length() > 0) {
			CacheItem.CacheState status = currentCache.getStatus(url);
			// If the item is queued or downloading
			if (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.mivorio.dev452380.app449667.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev452380.app449667.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev452380.app449667.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the item is cached and storage is usable, before the delete finishes and
	 * even when the stored path is empty. A file already missing from disk is simply marked not
	 * downloaded.
	 */
	public final boolean deleteDownload(String url) {
		// If there is a current cache, a valid url, usable cache storage and the file has been downloaded
		if (currentCache != null && url != null && url.length() > 0 && CacheSettings.isCacheAvailable()
				&& currentCache.isCached(url)) {
			// Get the file path
			final String path = currentCache.getFilePath(url);
			// if the path is valid
			if (path != null && path.length() > 0) {
				// If the file exists
				File deleteFile = new File(path);
				if (deleteFile.exists()) {
					// Start a task to delete the file
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						// Called when the file is deleted
						@Override
						public void onResult(boolean succeeded) {
							// If it succeeded
							if (succeeded) {
								// Mark it not downloaded
								currentCache.setDownloaded(url, false);
								// Set download status to ready
								currentCache.setStatus(url, CacheItem.CacheState.READY);
								broadcastDeleted(url, path);
							} else {
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so state is reset directly and no DELETED
					// broadcast is sent.
					currentCache.setDownloaded(url, false);
					// Set download status to ready
					currentCache.setStatus(url, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Skipped for the current key and for names flagged as not found. The loader's
	 * MERGE_AND_DELETE result returns to AudioCacheLoaderReceiver, which merges the map and
	 * deletes the file.
	 */
	public final void preload(String filename) {
		// If field is not blank and not previously not found and not the current cache
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentKey)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev452380.app449667.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev452380.app449667.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	public final CacheItem getCacheItem(String url) {
		// Without a map, CacheItem.empty() is returned instead of null.
		return currentCache != null ? currentCache.getItem(url) : CacheItem.empty();
	}

	public final boolean containsItem(String url) {
		// This and the following lookups return false or an empty string when no map exists.
		return currentCache != null && currentCache.contains(url);
	}

	public final boolean isCached(String url) {
		return currentCache != null && currentCache.isCached(url);
	}
	// Get file path for a downloaded song
	public final String getFilePath(String url) {
		return currentCache != null ? currentCache.getFilePath(url) : "";
	}
	// Get download filename
	public final String getFileName(String url) {
		return currentCache != null ? currentCache.getFileName(url) : "";
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind for later binds instead of onBind.
		return true;
	}

// Notification channel for downloads
	static final String CHANNEL_AUDIO_CACHE = "audio_cache";

// Extras for all broadcasts
	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app449667.extra.FILENAME";

	/**
	 * Holds the URL in status and error broadcasts.
	 */
	private static final String EXTRA_FILE = "com.mivorio.dev452380.app449667.extra.FILE";

// Broadcast that save is complete
	static final String BROADCAST_SAVED =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.SAVED";

// Broadcast that item was loaded
	static final String BROADCAST_LOADED =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.LOADED";

// Broadcast that action was cancelled
	private static final String BROADCAST_CANCELLED =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.CANCELLED";

// Broadcast that an error occurred
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.ERROR";

// Broadcast that file was downloaded
	static final String BROADCAST_DOWNLOADED =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.DOWNLOADED";

// Broadcast that file is downloading
	static final String BROADCAST_DOWNLOADING =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.DOWNLOADING";

// Broadcast that file was already in cache
	static final String BROADCAST_ALREADY_IN_CACHE =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.ALREADY_IN_CACHE";

// Broadcast that file was deleted
	static final String BROADCAST_DELETED =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.DELETED";

// Broadcast that status changed
	private static final String BROADCAST_STATUS_CHANGE =
			"com.mivorio.dev452380.app449667.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Uses the same string as the downloader's error message extra read above.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app449667.extra.ERROR_MESSAGE";

	/**
	 * The same string as the FROM_URI literal used with FileDownloader, so downloader and
	 * rebroadcast intents share the key.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app449667.extra.FROM_URI";

	private static final String EXTRA_STATUS = "com.mivorio.dev452380.app449667.extra.STATUS";

	private static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app449667.extra.TO_PATH";

	/**
	 * Boolean for SAVE_CACHE; see onStartCommand for how it limits saving.
	 */
	private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev452380.app449667.extra.ONLY_IF_CHANGED";

// Start the service
	public static final String ACTION_START =
			"com.mivorio.dev452380.app449667.AudioCache.action.START";

// Start downloading a file
	static final String ACTION_DOWNLOAD =
			"com.mivorio.dev452380.app449667.AudioCache.action.DOWNLOAD";

// Set item in the cache
	private static final String ACTION_SET_ITEM =
			"com.mivorio.dev452380.app449667.AudioCache.action.SET_ITEM";

// Save the cache
	private static final String ACTION_SAVE_CACHE =
			"com.mivorio.dev452380.app449667.AudioCache.action.SAVE_CACHE";

// Delete file from local storage
	private static final String ACTION_DELETE =
			"com.mivorio.dev452380.app449667.AudioCache.action.DELETE";

// Load the cache
	private static final String ACTION_LOAD_CACHE =
			"com.mivorio.dev452380.app449667.AudioCache.action.LOAD_CACHE";
}
