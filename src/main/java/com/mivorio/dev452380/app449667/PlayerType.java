/*
 * Three play modes, with one helper that singles out the endless live stream.
 */
package com.mivorio.dev452380.app449667;

/**
 * How a track is played: from the app's assets, as a remote file (streamed or downloaded), or as
 * an endless live stream.
 */
public enum PlayerType {
    ASSET,
    STREAM,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
