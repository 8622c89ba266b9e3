/*
 * Describes one playlist track and how it may be handled. The source decides whether it is an
 * asset, can be downloaded or may show its URL, and source plus uri identify it for matching.
 * Items are passed as Parcelables, written as seven strings in a fixed order: source, uri, title,
 * description, artist, album, year.
 */
package com.ralvitro.ardila;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Asset tracks keep a file name relative to the playlist's folder; every
 * other track keeps its full URL in uri.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from.
     */
    public enum Source {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A remote file that can be streamed or downloaded. */
        FILE,
        /** A live stream with no end. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(final Source source, final String uri, final String title, final String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * An item with empty texts that matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem(Source.FILE, "", "", "");
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True when the URL means something to someone else, so it may be shown or shared.
     */
    public boolean showsUrl() {
        return source != Source.ASSET;
    }

    /**
     * True for remote files, which the cache can download; assets and live streams are not.
     */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /**
     * Same track: same source and same uri.
     */
    public boolean matches(final AudioItem other) {
        // Titles and tags are not compared, so items with different titles but the same source and
        // uri match. A null uri never matches, not even against the same object.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /*
     * P A R C E L A B L E
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // createFromParcel relies on this exact order of seven strings, so a field added here must
        // be read at the same position there.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates constructor arguments left to right, so the four reads take source,
            // uri, title and description in the order they were written.
            final AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
