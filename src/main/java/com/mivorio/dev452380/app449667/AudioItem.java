/*
 * Describes one playable track, with equality by URI and title only, and Parcelable support for
 * passing tracks between components. playerType decides how a track is handled: ASSET comes from
 * the app's packaged files, STREAM is a downloadable remote file, and any other type is neither.
 * The Parcelable pair writes and reads the fields in one fixed order.
 */
package com.mivorio.dev452380.app449667;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is its file name under the playlist's folder in the
 * app's assets; other tracks have an http(s) URI.
 */
public class AudioItem implements Parcelable {
    /**
     * Given STREAM so that writeToParcel, which calls playerType.name(), works on it too.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, PlayerType.STREAM);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public PlayerType playerType;

    public AudioItem(String uri, String title, String description, PlayerType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
    }

    /**
     * A shared item with no URI, for comparisons that must match no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean equalItems(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and an item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Fields such as artist or playerType take no part, so an edited description still
        // matches; TextUtils.equals treats two null values as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return playerType == PlayerType.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache; live streams and assets cannot.
     */
    public boolean isDownloadable() {
        return playerType == PlayerType.STREAM;
    }

    /**
     * Whether the URI is worth showing or sharing: every track but an asset has a web address.
     */
    public boolean showsUrl() {
        // Example: a STREAM item whose uri is "" shows nothing.
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Stored by name, so the read side can restore it with valueOf.
        out.writeString(playerType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Read last, matching writeToParcel; the item holds a null type until this line.
            item.playerType = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
