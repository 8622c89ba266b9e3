/*
 * Downloads one requested URI at a time on IntentService's single worker thread and reports each
 * step through local broadcasts. onStartCommand records CANCEL requests on the main thread in
 * cancelTimes, which onHandleIntent checks before and during each download, so a cancel takes
 * effect even while a download is running. onHandleIntent opens the connection, checks the status
 * code and MIME type, copies the body to a ".part" file and renames it. reply copies the request's
 * identifying extras into every broadcast so receivers can match it to their request.
 */
package com.ralvitro.ardila;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other on a worker thread.
 *
 * <p>Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when unknown), then
 * DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR (ERROR_MESSAGE); each carries
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and TIMESTAMP of the request. A response whose MIME type
 * is in UNACCEPTABLE_MIME_TYPES is refused with ERROR. The data goes to TO_PATH + ".part" and is
 * renamed to TO_PATH when complete.</p>
 *
 * <p>The CANCEL action (FROM_URI, TIMESTAMP) cancels the running or queued downloads of FROM_URI
 * requested at or before TIMESTAMP.</p>
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ralvitro.ardila.FileDownloader.action.CANCEL";

    /** Media URI -> time of its latest CANCEL request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to reach the download running on the worker thread, so it is noted here,
        // on the main thread, before it is queued behind that download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Without TIMESTAMP the current time is used, which cancels every download of that URI
            // requested so far.
            cancelTimes.put(intent.getStringExtra("com.ralvitro.ardila.extra.FROM_URI"),
                    intent.getLongExtra("com.ralvitro.ardila.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // CANCEL is still queued, and onHandleIntent ignores it when it reaches the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels already took effect in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra("com.ralvitro.ardila.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.ralvitro.ardila.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.ralvitro.ardila.extra.TIMESTAMP", 0);
        // A request already cancelled when its turn comes gets CANCELLED without DOWNLOADING
        // first. Example: a request with timestamp 100 and a cancel with timestamp 150 gives
        // CANCELLED; a request with timestamp 200 still downloads.
        if (isCancelled(fromUri, timestamp)) {
            send(reply(intent, "com.ralvitro.ardila.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(reply(intent, "com.ralvitro.ardila.FileDownloader.broadcast.DOWNLOADING"));

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ralvitro.ardila.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status other than 200 is an error; no ".part" file exists yet at this point.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.ralvitro.ardila.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped before matching. Example: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(mimeType)) {
                    sendError(intent, "Unacceptable MIME type " + mimeType + ": " + fromUri);
                    return;
                }
            }

            // getContentLength returns -1 when the length is unknown, and that is reported as 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            // Both streams are closed before the rename below, so the file is complete when it is
            // moved.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per chunk, so a cancel stops the copy within one buffer of
                    // 16384 bytes.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // Limits PROGRESS to one broadcast per 500 ms; with lastReport at 0 the first
                    // chunk is reported at once.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(reply(intent, "com.ralvitro.ardila.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            // Sends the final count even when the last chunk fell inside the 500 ms limit.
            sendProgress(intent, done, total);
            // The target path appears only with a complete file; on failure the partial file is
            // removed.
            if (!part.renameTo(new File(toPath))) {
                part.delete();
                sendError(intent, "Unable to write " + toPath);
                return;
            }

            Intent downloaded = reply(intent, "com.ralvitro.ardila.FileDownloader.broadcast.DOWNLOADED");
            // AUTOPLAY and AUTOPLAY_INTENT are passed through unchanged so the receiver of
            // DOWNLOADED can start playback.
            downloaded.putExtra("com.ralvitro.ardila.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.ralvitro.ardila.extra.AUTOPLAY", false));
            PendingIntent playIntent = intent.getParcelableExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT");
            if (playIntent != null)
                downloaded.putExtra("com.ralvitro.ardila.extra.AUTOPLAY_INTENT", playIntent);
            send(downloaded);
        } catch (IOException e) {
            // An I/O failure at any step removes the partial file and reports the exception text.
            part.delete();
            sendError(intent, e.toString());
        } finally {
            // Runs on every return path, including the early error returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String aUri, long aTimestamp) {
        // A null URI is never cancelled.
        Long cancelTime = aUri != null ? cancelTimes.get(aUri) : null;
        // The comparison includes equality, so a request made at the very moment of the cancel is
        // cancelled too.
        return cancelTime != null && aTimestamp <= cancelTime;
    }

    private Intent reply(Intent aRequest, String aAction) {
        Intent intent = new Intent(aAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvitro.ardila.extra.FROM_URI", aRequest.getStringExtra("com.ralvitro.ardila.extra.FROM_URI"));
        intent.putExtra("com.ralvitro.ardila.extra.TO_PATH", aRequest.getStringExtra("com.ralvitro.ardila.extra.TO_PATH"));
        intent.putExtra("com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME",
                aRequest.getStringExtra("com.ralvitro.ardila.extra.AUDIO_CACHE_FILENAME"));
        // A request without TIMESTAMP is reported with 0.
        intent.putExtra("com.ralvitro.ardila.extra.TIMESTAMP", aRequest.getLongExtra("com.ralvitro.ardila.extra.TIMESTAMP", 0));
        return intent;
    }

    private void sendProgress(Intent aRequest, long aDone, long aTotal) {
        Intent intent = reply(aRequest, "com.ralvitro.ardila.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.ralvitro.ardila.extra.PROGRESS_BYTES", aDone);
        intent.putExtra("com.ralvitro.ardila.extra.TOTAL_BYTES", aTotal);
        send(intent);
    }

    private void sendError(Intent aRequest, String aMessage) {
        Intent intent = reply(aRequest, "com.ralvitro.ardila.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE", aMessage);
        send(intent);
    }

    private void send(Intent aIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(aIntent);
    }
}
