/*
 * Answers the audio cache's policy questions: keeping downloaded files and resuming queued
 * downloads are always allowed, while writability is checked on disk from the path that
 * AudioCacheMap.getDirectory() returns.
 */
package com.ralvitro.ardila;

import java.io.File;

/**
 * What the audio cache may do. The app has no settings for it, so downloaded files are kept and
 * queued downloads are resumed; writing depends on the cache directory.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * True when downloaded files may stay in the cache.
     */
    public static boolean shouldKeepCache() {
        return true;
    }

    /**
     * True when downloads left QUEUED may be started again.
     */
    public static boolean shouldResumeQueued() {
        return true;
    }

    /**
     * True when files can be written to the cache directory, or to the directory it is made in
     * when it does not exist yet.
     */
    public static boolean isCacheWritable() {
        File directory = new File(AudioCacheMap.getDirectory());
        // A relative path counts as not writable, and the disk is not checked.
        if (!directory.isAbsolute())
            return false;
        // A directory that is not made yet is judged by its parent, where it would be created.
        if (!directory.exists())
            directory = directory.getParentFile();
        return directory != null && directory.isDirectory() && directory.canWrite();
    }
}
