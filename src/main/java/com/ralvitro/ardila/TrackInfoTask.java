/*
 * Shared base for the AsyncTasks that fetch track information; subclasses set a retriever's data
 * source in doInBackground and finish with readTags, or call release themselves when setting the
 * source fails.
 */
package com.ralvitro.ardila;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. The screens hold the running task in a field of this type and
 * stop it with cancel(true); a cancelled task reports nothing. Results reach the callbacks on
 * the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, and
     * releases it.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // All four tags are read before the release in finally; the retriever must not be used
        // after this call.
        try {
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        // release() declares IOException; it is printed and swallowed so a failed release never
        // replaces the caller's result or exception.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
