/*
 * An immutable value holder: six integer stream figures and a description that is never null, with
 * one shared instance standing for no result.
 */
package com.mivorio.dev452380.app449667;

/**
 * What a track-info lookup found: a live stream's status figures (SHOUTcast order) and a
 * description (the current song, or a page's or track's title). {@link #empty()} is the one
 * shared result for "nothing found"; callers compare it by identity.
 */
public class LoadResult {
    /**
     * Callers test for this instance by identity, so a separately built LoadResult with an empty
     * description is not treated as empty; use empty() instead.
     */
    private static final LoadResult EMPTY = new LoadResult("");

    public final int currentListeners;
    /** 1 while the stream's source is on the air, else 0. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    LoadResult(String description) {
        // Results that carry only a description have zero for every stream figure, including
        // online.
        this(0, 0, 0, 0, 0, 0, description);
    }

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes the empty string, so getDescription() never returns null.
        this.description = description == null ? "" : description;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
