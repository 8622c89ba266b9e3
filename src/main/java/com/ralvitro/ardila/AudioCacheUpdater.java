/*
 * Records a finished download in a cache file and persists it. The map is looked up, loaded or
 * created, in that order. A loaded or new map is not registered, so only the file sees the change.
 * The reply echoes the autoplay data so the receiver can start playback once the entry is saved.
 */
package com.ralvitro.ardila;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself, else a new map), saves that file and answers
 * SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with
 * startForegroundService, so it goes foreground on every start.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 7302;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralvitro.ardila.extra.KEY");
        String path = intent.getStringExtra("com.ralvitro.ardila.extra.PATH");
        String action = "com.ralvitro.ardila.AudioCacheUpdater.broadcast.ERROR";
        // A file that exists but cannot be parsed makes load throw IOException, which ends in
        // ERROR with nothing changed. Only a missing file starts a fresh map.
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and downloaded flag are set before the status, so a listener told of
            // DOWNLOADED already finds the entry cached at its path. setDownloaded(true) never
            // resets the status.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, fileName);
            action = "com.ralvitro.ardila.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            // Answered with ERROR.
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralvitro.ardila.extra.KEY", key);
        reply.putExtra("com.ralvitro.ardila.extra.PATH", path);
        reply.putExtra("com.ralvitro.ardila.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ralvitro.ardila.extra.AUTOPLAY", false));
        PendingIntent playIntent = intent.getParcelableExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT");
        // The pending intent is copied only when present, and AUTOPLAY defaults to false. KEY and
        // PATH are echoed on ERROR too.
        if (playIntent != null)
            reply.putExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT", playIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
