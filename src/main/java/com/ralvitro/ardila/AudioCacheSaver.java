/*
 * Persists a registered map on request. The map must already be registered with AudioCacheService
 * under the same name the file takes; otherwise nothing is written and ERROR is sent. Each request
 * is handled alone on the IntentService worker thread, and every request gets exactly one reply.
 */
package com.ralvitro.ardila;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that file in
 * the app's files directory and answers SAVED or ERROR with FILENAME. Started with
 * startForegroundService, so it goes foreground on every start.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from the updater's id, so the two services' foreground notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 7301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification buildNotification(Context aContext) {
        return new NotificationCompat.Builder(aContext, "audio_cache")
                .setContentTitle(aContext.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the base class queues the intent. This meets the platform
        // rule that a service started with startForegroundService must enter the foreground soon
        // after starting.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ralvitro.ardila.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, replaced only after save returns without throwing.
        String action = "com.ralvitro.ardila.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.ralvitro.ardila.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Answered with ERROR.
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralvitro.ardila.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
