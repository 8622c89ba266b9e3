/*
 * Points a MediaMetadataRetriever at the asset's byte range on the AsyncTask worker thread. It
 * then passes the TrackMetadata from the inherited readTags to the callback on the main thread.
 */
package com.ralvitro.ardila;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. execute(AssetFileDescriptor) takes the descriptor from
 * AssetManager.openFd and closes it. A file that cannot be read gives onInfoLoaded(null).
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            try {
                // The finally closes the descriptor on both the failure and the success path,
                // before readTags runs.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onInfoLoaded(result);
    }
}
