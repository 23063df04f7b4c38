/*
 * Holds the five tags read from one audio file as final strings. It can only be built inside this
 * package.
 */
package com.mivorio.dev452380.app449667;

/**
 * The tags of one track. A tag the file does not have is "".
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
