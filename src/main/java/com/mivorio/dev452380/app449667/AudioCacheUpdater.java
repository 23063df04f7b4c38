/*
 * Marks one downloaded URL in a named cache and writes that cache to its file, so a finished
 * download is recorded even when the cache is not loaded. The map comes from AudioCacheService if
 * it keeps one, else from the file, else a new empty map, and AudioCacheSaver.write stores it. The
 * result goes out as a local broadcast carrying all of the request's extras.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, the URL, downloaded to PATH) in the cache named
 * AUDIO_CACHE_FILENAME when that is not AudioCacheService's current cache: in its map if one is
 * kept, else in its file. Answers SAVED or ERROR with the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.mivorio.dev452380.app449667.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev452380.app449667.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no broadcast.
        if (!"com.mivorio.dev452380.app449667.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev452380.app449667.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // A missing or empty cache name, or a missing key or path, sends ERROR without touching
        // any file.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = AudioCacheLoader.read(this, filename);
                }
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
                // Only the last path segment is kept, since getFilePath joins the name to the
                // cache directory.
                map.setFileName(key, new File(path).getName());
                // The file name is set first, so a status listener notified by this call already
                // finds it.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.mivorio.dev452380.app449667.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes the request's extras, so receivers can match the result to the key and the cache
        // name.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
