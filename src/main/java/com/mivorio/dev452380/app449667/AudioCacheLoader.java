/*
 * Reads a JSON cache file from the app's private files directory into an AudioCacheMap and
 * registers the map with AudioCacheService. IntentService runs onHandleIntent on its worker
 * thread, one request at a time. The outcome goes back as a local broadcast whose action ends in
 * the result word.
 */
package com.mivorio.dev452380.app449667;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file of the app's files directory into AudioCacheService's cache maps, under its
 * file name, and answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE
 * extras of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev452380.app449667.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Returns null when the file does not exist.
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        // The whole file is buffered in memory and decoded as UTF-8 before parsing; read and parse
        // failures propagate to the caller.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The map's capacity comes from AudioCacheService, not from the size of the file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.putJson(new JSONArray(bytes.toString("UTF-8")));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR, so a null or empty file name and every caught exception all produce the
        // ERROR broadcast.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = read(this, filename);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    // Reached only after a full read and parse, so a failed request registers
                    // nothing.
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // For example, a missing file produces the action ending in broadcast.FILE_NOT_FOUND.
        Intent i = new Intent("com.mivorio.dev452380.app449667.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed even when it is null, letting a receiver match the reply to its
        // request.
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is passed back unchanged, and is false when the request lacks it; this service
        // does not act on it.
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // A local broadcast is delivered only to receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
