/*
 * Holds the cache state of one media URI: its status, whether a downloaded file exists, where it
 * is and the playback position saved for it. copy gives an independent entry with the same values.
 */
package com.ralvitro.ardila;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of one media URI.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * New entries start as NONE, with fileCached false and cacheFileName "".
     */
    public ItemStatus status = ItemStatus.NONE;
    /** True when the media has been downloaded to cacheFileName. */
    public boolean fileCached;
    /** Relative (to the cache directory) or absolute path of the downloaded file; "" when none. */
    public String cacheFileName = "";
    /** Saved playback position in ms. */
    public int progress;

    /**
     * A new entry with status NONE, nothing cached and no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; the file name String is immutable, so sharing it between the two
     * entries is harmless.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileCached = fileCached;
        item.cacheFileName = cacheFileName;
        item.progress = progress;
        return item;
    }
}
