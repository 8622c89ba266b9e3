/*
 * Immutable holder for four tag strings as MediaMetadataRetriever.extractMetadata returns them,
 * the year included as text.
 */
package com.ralvitro.ardila;

/**
 * Tags of an asset or remote audio file. A tag the file does not carry is null.
 */
public class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
