/*
 * Sets the URL on a MediaMetadataRetriever in the background and passes it to
 * TrackInfoTask.readTags, which reads the tags and releases it; onPostExecute hands the result, or
 * null on failure, to the callback on the main thread.
 */
package com.ralvitro.ardila;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. execute(String url); a file that cannot be read gives
 * onInfoLoaded(null).
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final InfoCallback callback;

    public StreamMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the (url, headers) form reads from the network.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // readTags is skipped on this path, so the retriever is released here. An execute()
            // without a URL also lands here, since params[0] throws inside the try.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onInfoLoaded(result);
    }
}
