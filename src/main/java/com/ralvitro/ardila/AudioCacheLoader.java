/*
 * Runs on the IntentService worker thread, one intent at a time, so loads never overlap. The map
 * is registered only when reading and parsing both succeed. A missing file and a bad file give
 * different replies, so the receiver can tell them apart.
 */
package com.ralvitro.ardila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (FILENAME, a bare name in the app's files directory), registers the map
 * under that name with {@link AudioCacheService#registerMap} and answers LOADED, FILE_NOT_FOUND or
 * ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ralvitro.ardila.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
            action = "com.ralvitro.ardila.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.ralvitro.ardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.ralvitro.ardila.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralvitro.ardila.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed, defaulting to false; this service neither merges nor
        // deletes.
        reply.putExtra("com.ralvitro.ardila.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralvitro.ardila.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
