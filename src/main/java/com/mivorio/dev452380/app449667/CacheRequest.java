/*
 * Declares only a nested callback, keyed by a track's key, through which cache state changes are
 * reported.
 */
package com.mivorio.dev452380.app449667;

/**
 * What the download cache offers its users; AudioCacheService implements it, and the listener
 * hears of every change of a track's cache state.
 */
public interface CacheRequest {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }
}
