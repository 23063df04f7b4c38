package com.mivorio.dev452380.app449667;

/**
 * Hears the tags an {@link AssetInfoTask} read from a track; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
