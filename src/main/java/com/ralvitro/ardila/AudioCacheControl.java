/*
 * Entries are named by a string key, the media URI under which AudioCacheMap stores them. The file
 * calls choose which cache file's map the other calls act on.
 */
package com.ralvitro.ardila;

import android.app.PendingIntent;

/**
 * In-process API of the audio cache, implemented by {@link AudioCacheService} and handed to the
 * screens through its binder.
 */
public interface AudioCacheControl {

    /**
     * Told about every change of a cache entry, with the entry's status after the change.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this after releasing its lock. Its setStatus always calls it, while
         * its progress, downloaded and path setters call it only when the stored value actually
         * changed.
         */
        void onStatusChanged(String aKey, CacheItem.ItemStatus aStatus);
    }

    void setItemStatus(String aKey, CacheItem.ItemStatus aStatus);

    /**
     * Stores the saved playback position (ms) of an entry.
     */
    void setItemProgress(String aKey, int aProgress);

    void setItemDownloaded(String aKey, boolean aDownloaded);

    /**
     * Loads a cache file from the app's files, merges it into the current map and deletes it.
     */
    void loadFile(String aFilePath);

    /**
     * Selects the cache file the current map is kept in.
     */
    void changeFile(String aFilePath);

    /**
     * Returns a copy of the entry, or {@link CacheItem#empty()} when there is none.
     */
    CacheItem getItem(String aKey);

    boolean isItemLoaded(String aKey);

    boolean isItemCached(String aKey);

    /**
     * Path of the downloaded file of an entry; a cached file name is resolved against the cache
     * directory. "" when there is none.
     */
    String getItemPath(String aKey);

    boolean enqueueDownload(String aMediaUri);

    void cancelDownload(String aMediaUri);

    boolean download(String aMediaUri, boolean aOverwrite, boolean aPlayImmediately, PendingIntent aPlayIntent);

    boolean deleteItem(String aMediaUri);
}
