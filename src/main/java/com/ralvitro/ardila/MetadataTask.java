/*
 * Fetches a stream server's status page on a background thread and turns it into a TrackMetadata2
 * for a LoadCallback. doInBackground downloads the page and parse splits its body into fields;
 * both record a failure in errorCode instead of throwing. onPostExecute then reports the error, if
 * any, and always delivers the result, null on failure.
 */
package com.ralvitro.ardila;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's Shoutcast (v1) status page. execute(String url)
 * takes the stream URL; the page is "/7.html" on the stream's host and port, e.g. stream
 * http://localhost:8765/live gives http://localhost:8765/7.html. The page's body holds seven
 * comma-separated fields:
 * <pre>&lt;html&gt;&lt;body&gt;currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle&lt;/body&gt;&lt;/html&gt;</pre>
 * where the song title is the rest of the body (it may hold commas; HTML entities are decoded).
 * A page that cannot be used gives onMetadataError(url, code) and then onMetadataLoaded(null).
 */
public class MetadataTask extends TrackInfoTask<String, TrackMetadata2> {
    /** The answer has no body, so it is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The page could not be fetched (no connection, HTTP status other than 200). */
    private static final int UNREADABLE = -2;
    /** The body does not hold the seven fields. */
    static final int BAD_FIELDS = -3;

    private final LoadCallback callback;
    private String url;
    /**
     * Stays 0 on success; each failure sets one of the codes above.
     */
    private int errorCode;

    public MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the status page URL of a stream: "/7.html" on the stream's scheme, host and port
     */
    private static URL getStatusPageUrl(String streamUrl) throws IOException {
        // An absolute path replaces the stream URL's path and query while keeping its scheme, host
        // and port.
        return new URL(new URL(streamUrl), "/7.html");
    }

    @Override
    protected TrackMetadata2 doInBackground(String... params) {
        // Kept for onMetadataError, which reports the stream URL and not the status page URL.
        url = params[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) getStatusPageUrl(url).openConnection();
            // Shoutcast v1 answers a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 is reported as UNREADABLE and nothing is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = UNREADABLE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs after the body is read or after the status check fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = UNREADABLE;
            return null;
        }
        return parse(page);
    }

    private TrackMetadata2 parse(String page) {
        // Tags are searched in a lower-cased copy so "<BODY>" also matches, but the text is cut
        // from the original so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        // A missing "<body>" is caught here too, because the search for "</body>" then starts at
        // the beginning.
        if (start < 0 || end < 0) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        // The limit of 7 leaves any further commas in the last field. Example:
        // "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            errorCode = BAD_FIELDS;
            return null;
        }
        try {
            // The six counts must be plain integers; a single field that fails to parse rejects
            // the whole page as BAD_FIELDS.
            return new TrackMetadata2(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6].trim()).toString());
        } catch (NumberFormatException e) {
            errorCode = BAD_FIELDS;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 result) {
        if (errorCode != 0) {
            callback.onMetadataError(url, errorCode);
        }
        // Called on failure as well, with null, after onMetadataError.
        callback.onMetadataLoaded(result);
    }
}
