/*
 * Runs one request per intent on the IntentService's worker thread: onHandleIntent picks the
 * target folder, drops any media-store row for the destination path, copies the bytes that
 * openTrack supplies, then registers the copy through addToMediaStore and points RingtoneManager
 * at it. Any IOException or RuntimeException along the way ends the request with an ERROR
 * broadcast instead, so each intent gets one result broadcast. Requests never overlap, since
 * IntentService handles them one after another.
 */
package com.ralvitro.ardila;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the device's ringtone, notification sound or alarm sound. It
 * copies the track (an asset under the playlist's folder, the cached copy of a remote file, or
 * the remote file itself) into the public external folder for that kind of sound, registers the
 * copy with the media store and sets it as the default for the type. The outcome goes out as a
 * local broadcast: RINGTONE_SET, or ERROR with the reason in "com.ralvitro.ardila.extra.ERROR_MESSAGE".
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.ralvitro.ardila.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ralvitro.ardila.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ralvitro.ardila.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.ralvitro.ardila.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ralvitro.ardila.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralvitro.ardila.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.uri throw NullPointerException, which the catch turns into an
        // ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            // The media store deletes the file of an entry it removes, so an earlier entry for
            // this file goes before the new copy is written.
            getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // try-with-resources closes both streams even when a read or write throws, and the
            // output is closed before addToMediaStore reads the file's length.
            try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            Uri uri = addToMediaStore(file, item, type);
            if (uri == null) {
                throw new IOException("The media store did not accept " + file);
            }
            // Writing the default sound needs the WRITE_SETTINGS permission; the SecurityException
            // thrown without it is a RuntimeException and so becomes an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            sendResult(error);
        }
    }

    /**
     * Opens the track's bytes: an asset under the folder ("audio" and "a.ogg" give "audio/a.ogg"),
     * the cached copy of a remote file when there is one, else the URL itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the uri is already the whole asset path.
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // A downloaded copy is preferred, so a track already in the cache needs no network.
        File cached = AudioCacheMap.downloadedCopy(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        // Network failures surface here as IOException and end the request with ERROR.
        return new URL(item.uri).openStream();
    }

    /**
     * Adds the copy to the media store, flagged for the sound type only. Returns the new entry's
     * content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // For any other type value, such as TYPE_ALL (7), all three flags are false, while
        // getDirectoryType still picks the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The content URI is chosen from the path's volume; insert can give null, which
        // onHandleIntent turns into an IOException.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    /**
     * The public external folder for a RingtoneManager type (1 ringtone, 2 notification, 4 alarm).
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void sendResult(Intent intent) {
        // With this category, only receivers whose IntentFilter also lists CATEGORY_DEFAULT match
        // the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
