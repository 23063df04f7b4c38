/*
 * Saves one named cache map as JSON in the app's private files and reports the outcome by a local
 * broadcast whose action ends in SAVED or ERROR. Requests queue on the IntentService worker thread
 * and run one at a time, and each start first puts the service in the foreground. write is shared
 * with AudioCacheUpdater and locked on the class, so the two services never write at the same
 * time.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService keeps under FILENAME to that file of the app's files
 * directory, and answers SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the saver and the updater, on AudioCacheService's channel.
    static Notification notification(Context context) {
        // Ongoing, so it cannot be swiped away while the work runs.
        return new NotificationCompat.Builder(context.getApplicationContext(), AudioCacheService.CHANNEL_AUDIO_CACHE)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    // Writes a temporary file first, so that a failed write leaves the old file whole.
    static synchronized void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's files directory.
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            // Closed before the rename, so the file that takes the old one's place is complete.
            out.close();
        }
        // If the rename fails, the temporary file stays and the old file is left as it was.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the service is in the foreground
        // while it works.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when AudioCacheService keeps no map of that name; then nothing is written and ERROR
        // is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // A failed write still reaches the ERROR broadcast below.
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.mivorio.dev452380.app449667.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The name tells a receiver which cache the result is for.
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
