/*
 * Reads an asset's embedded tags on the ProgressTask background path and reports them to one of
 * two listeners. doInBackground builds a TrackInfo from a MediaMetadataRetriever, toLoadResult
 * reduces it to a LoadResult for a ProgressCallback, and deliver hands it to a TrackInfoCallback.
 * Each constructor sets one listener and leaves the other null, so a task reports through either
 * the base class or deliver.
 */
package com.mivorio.dev452380.app449667;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags (title, artist, album, year, genre) from an asset, run with its
 * AssetFileDescriptor (closed when read). A {@link TrackInfoCallback} gets them as a
 * {@link TrackInfo} (null when they cannot be read); a {@link ProgressCallback} gets a
 * {@link LoadResult} whose description is the title ({@link LoadResult#empty()} when unreadable).
 */
public class AssetInfoTask extends ProgressTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        // No progress listener goes to the base; the result reaches the caller only through
        // deliver.
        super(null);
        this.callback = callback;
    }

    public AssetInfoTask(ProgressCallback listener) {
        super(listener);
        this.callback = null;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to the task is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the retriever to this asset's bytes within the
            // packaged file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            // An unreadable source makes setDataSource throw a RuntimeException, and the task then
            // yields a null TrackInfo.
            return null;
        } finally {
            try {
                // This runs after both success and failure: the retriever is released first, then
                // the descriptor is closed.
                retriever.release();
                file.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string and other tags lose surrounding whitespace, so no
        // null is passed to TrackInfo.
        return value == null ? "" : value.trim();
    }

    @Override
    protected LoadResult toLoadResult(TrackInfo info) {
        // A null TrackInfo becomes the empty result; otherwise the title alone is the result's
        // description.
        return info == null ? LoadResult.empty() : new LoadResult(info.title);
    }

    @Override
    protected void deliver(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
