package com.ralvitro.ardila;

/**
 * Receives the result of a MetadataTask, on the main thread.
 */
public interface LoadCallback {
    /**
     * @param metadata the stream's status, or null when the status page could not be used
     */
    void onMetadataLoaded(TrackMetadata2 metadata);

    /**
     * Called before onMetadataLoaded(null) when the status page could not be used.
     *
     * @param url the stream URL the task was started with
     * @param code MetadataTask.NOT_A_STATUS_PAGE (-1), MetadataTask.UNREADABLE (-2) or
     *             MetadataTask.BAD_FIELDS (-3)
     */
    void onMetadataError(String url, int code);
}
