/*
 * Immutable value of a stream's status counters and current song title; one shared EMPTY instance,
 * returned by empty(), marks that no status has been fetched.
 */
package com.ralvitro.ardila;

/**
 * Status of a live stream as its server's status page gives it. The screens compare a result
 * with empty() by reference: empty() stands for "no status fetched".
 */
public class TrackMetadata2 {
    /**
     * Compared by reference, so a newly built status with the same zeros and "" is still not
     * treated as empty.
     */
    private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream has a source connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments in the order of the status page's fields.
     */
    public TrackMetadata2(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same instance, which is what makes the reference comparison work.
     */
    public static TrackMetadata2 empty() {
        return EMPTY;
    }

    /**
     * @return the title now playing on the stream, "" when the page gives none
     */
    public String getSongTitle() {
        return songTitle;
    }
}
