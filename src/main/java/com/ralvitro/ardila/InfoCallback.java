package com.ralvitro.ardila;

/**
 * Receives the tags read by AssetMetadataTask or StreamMetadataTask, on the main thread.
 */
public interface InfoCallback {
    /**
     * @param info the track's tags, or null when the source could not be read
     */
    void onInfoLoaded(TrackMetadata info);
}
