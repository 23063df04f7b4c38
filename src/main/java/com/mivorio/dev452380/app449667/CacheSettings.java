/*
 * Exposes fixed compile-time flags through static getters. isCacheAvailable() also reads the
 * external storage state each time it is called, so it can change while the flags cannot.
 */
package com.mivorio.dev452380.app449667;

import android.os.Environment;

/**
 * The download cache's settings. The app has no settings screen for them, so they keep their
 * defaults: caching is on, and queued tracks are downloaded.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean QUEUE_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isQueueEnabled() {
        return QUEUE_ENABLED;
    }

    // Caching is on and the shared storage that holds the downloaded files is mounted.
    public static boolean isCacheAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only, removed or unmounted storage makes the cache
        // unavailable.
        return isCacheEnabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
