/*
 * Holds one track's cache state, download flag, file name and saved progress as plain public
 * fields. copy() gives a field-by-field snapshot, and empty() gives a fresh default entry: NONE,
 * not downloaded, empty file name, progress 0.
 */
package com.mivorio.dev452380.app449667;

/**
 * One track's entry in the download cache, as AudioCacheService.getCacheItem hands it to the
 * screens: a copy, so reading it needs no lock.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // The track's file is downloaded and kept.
    public boolean downloaded;
    // Name of the downloaded file in the cache directory; AudioCacheService.getFilePath resolves it.
    public String fileName = "";
    // Play position (percent completed) kept for the track.
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * fileName is shared rather than cloned, which is enough because String is immutable; later
     * changes to the original's fields do not show in the copy.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
