/*
 * Holds and persists the cache entries of one cache file. Each mutator gets its entry through
 * entry(), changes it under the map's monitor, then tells statusListener, passing a null status to
 * mean nothing changed. load and save convert to and from JSON. merge copies entries between maps
 * and deletes files left behind by replaced entries. Paths are stored as given and made absolute
 * by resolve against the static directory.
 */
package com.ralvitro.ardila;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by media URI.
 *
 * <p>A map is kept in a file of the app's files directory (openFileInput/openFileOutput, so
 * getFileStreamPath finds it) as UTF-8 JSON:
 * {"items":[{"key":"http://...","status":"DOWNLOADED","fileCached":true,
 * "cacheFileName":"/data/.../files/audio/1a2b3c_song.mp3","progress":0}, ...]}.
 * "status" is a {@link CacheItem.ItemStatus} name; "cacheFileName" is absolute or relative to the
 * cache directory.</p>
 *
 * <p>Methods are synchronized: the loader, saver and updater services read and write maps on
 * their worker threads.</p>
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a downloaded file that an entry no longer refers to.
     */
    public interface DeleteCallback {
        /**
         * @param aKey the key (media URI) of the entry
         * @param aPath the path of the deleted file
         * @param aSuccess false when the file could not be deleted
         */
        void onDeleted(String aKey, String aPath, boolean aSuccess);
    }

    /** The shared cache file the screens select; the player and the ringtone copy look in it too. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /** Marker for "no map"; never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory the downloaded files go to; set by AudioCacheService.onCreate. */
    private static volatile String directory = "";

    /**
     * LinkedHashMap keeps insertion order, so save writes entries in the order they were first
     * added; replacing a key keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Copied into a local before each call, so a reassignment cannot null it between the check and
     * the call.
     */
    public AudioCacheControl.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback aDeleteCallback) {
        deleteCallback = aDeleteCallback;
    }

    /**
     * The field is volatile so a value set on one thread is seen by paths resolved on any other.
     */
    public static void setDirectory(String aDirectory) {
        directory = aDirectory;
    }

    /**
     * Absolute path of the directory downloaded files are kept in.
     */
    public static String getDirectory() {
        return directory;
    }

    /**
     * A path in {@link #getDirectory()} for the download of a media URI: a hash of the URI and the
     * URI's last path segment, so one URI always gets the same file.
     */
    public String createPath(String aMediaUri) {
        String name = Uri.parse(aMediaUri).getLastPathSegment();
        if (name == null)
            name = "";
        name = Integer.toHexString(aMediaUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The downloaded file of a media URI in the shared cache file's map, or null when there is
     * no such file.
     */
    static File downloadedCopy(String aMediaUri) {
        // Only the map registered under the shared file is consulted. When none is registered yet,
        // or the entry's file is missing or not a regular file, the result is null.
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        if (map == null || !map.isCached(aMediaUri))
            return null;
        File file = new File(map.getPath(aMediaUri));
        return file.isFile() ? file : null;
    }

    public synchronized boolean hasItem(String aKey) {
        return aKey != null && items.containsKey(aKey);
    }

    /**
     * Returns a copy of the entry, or {@link CacheItem#empty()} when there is none.
     */
    public synchronized CacheItem getItem(String aKey) {
        CacheItem item = items.get(aKey);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * NONE when there is no entry.
     */
    public synchronized CacheItem.ItemStatus getStatus(String aKey) {
        CacheItem item = items.get(aKey);
        return item != null ? item.status : CacheItem.ItemStatus.NONE;
    }

    public synchronized boolean isCached(String aKey) {
        CacheItem item = items.get(aKey);
        return item != null && item.fileCached;
    }

    /**
     * The file path of the entry with this key; a key without entry is taken as a file name
     * itself. A relative name is resolved against {@link #getDirectory()}; "" when there is none.
     */
    public String getPath(String aKey) {
        String name;
        // Only the lookup is locked; resolve reads just the static directory, so it runs outside
        // the lock. Example: with directory /d, an entry naming song.mp3 gives /d/song.mp3, and
        // one naming /x/song.mp3 gives it unchanged.
        synchronized (this) {
            CacheItem item = items.get(aKey);
            name = item != null ? item.cacheFileName : aKey;
        }
        return resolve(name);
    }

    /**
     * Creates the entry when there is none and always tells the status listener.
     */
    public void setStatus(String aKey, CacheItem.ItemStatus aStatus) {
        synchronized (this) {
            entry(aKey).status = aStatus;
        }
        // The listener is called after the lock is released, so it never runs while holding this
        // map's monitor.
        notifyChanged(aKey, aStatus);
    }

    public void setProgress(String aKey, int aProgress) {
        // status stays null unless the progress really changes, and a null status makes
        // notifyChanged skip the listener. Repeated equal updates are therefore silent, though the
        // entry is still created.
        CacheItem.ItemStatus status = null;
        synchronized (this) {
            CacheItem item = entry(aKey);
            if (item.progress != aProgress) {
                item.progress = aProgress;
                status = item.status;
            }
        }
        notifyChanged(aKey, status);
    }

    public void setDownloaded(String aKey, boolean aDownloaded) {
        CacheItem.ItemStatus status = null;
        synchronized (this) {
            CacheItem item = entry(aKey);
            if (item.fileCached != aDownloaded) {
                item.fileCached = aDownloaded;
                // A track is DOWNLOADED only while its file is, so losing the file resets it.
                if (!aDownloaded && item.status == CacheItem.ItemStatus.DOWNLOADED)
                    item.status = CacheItem.ItemStatus.NONE;
                // The status reported is the one after a possible reset, so the listener sees NONE
                // when a downloaded track loses its file.
                status = item.status;
            }
        }
        notifyChanged(aKey, status);
    }

    public void setPath(String aKey, String aPath) {
        CacheItem.ItemStatus status = null;
        synchronized (this) {
            CacheItem item = entry(aKey);
            // A null path is stored as the empty string, which resolve turns back into no path.
            String path = aPath != null ? aPath : "";
            if (!path.equals(item.cacheFileName)) {
                item.cacheFileName = path;
                status = item.status;
            }
        }
        notifyChanged(aKey, status);
    }

    /**
     * Copies the entries of another map into this one; they replace entries with the same key.
     * A downloaded file of a replaced entry that the new entry does not use is deleted, and the
     * delete callback is told.
     */
    public void merge(AudioCacheMap aOther) {
        if (aOther == null || aOther == this)
            return;
        List<CacheItem> incoming = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // The other map's entries are copied under its own lock and inserted under this one
        // afterwards. The two monitors are never held together, so merges in opposite directions
        // cannot deadlock.
        synchronized (aOther) {
            for (Map.Entry<String, CacheItem> entry : aOther.items.entrySet()) {
                keys.add(entry.getKey());
                incoming.add(entry.getValue().copy());
            }
        }
        List<String> orphanKeys = new ArrayList<>();
        List<String> orphanPaths = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                CacheItem item = incoming.get(i);
                CacheItem old = items.put(keys.get(i), item);
                // A file counts as orphaned only when both the old and the new entry are marked
                // cached and their resolved paths differ; if the new entry is not cached, the old
                // file stays. Example: /d/a.mp3 replaced by /d/b.mp3 queues /d/a.mp3.
                if (old != null && old.fileCached && item.fileCached) {
                    String oldPath = resolve(old.cacheFileName);
                    if (oldPath.length() > 0 && !oldPath.equals(resolve(item.cacheFileName))) {
                        orphanKeys.add(keys.get(i));
                        orphanPaths.add(oldPath);
                    }
                }
            }
        }
        for (int i = 0; i < orphanKeys.size(); i++) {
            final String key = orphanKeys.get(i);
            final String path = orphanPaths.get(i);
            // Files are checked and deleted after the lock is released, each by its own
            // FileDeleteTask. A path that no longer exists starts no task, and the callback is not
            // told.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onComplete(boolean aSuccess) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null)
                            callback.onDeleted(key, path, aSuccess);
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Reads a map from a file of the app's files directory.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or parsed
     */
    public static AudioCacheMap load(Context aContext, String aFileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file. It leaves this method
        // unwrapped, and AudioCacheLoader relies on that to answer FILE_NOT_FOUND.
        try (InputStream in = aContext.openFileInput(aFileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A missing field or wrong type raises JSONException, and an unknown status name makes
            // valueOf throw IllegalArgumentException. Both are rethrown below as IOException.
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.fileCached = object.getBoolean("fileCached");
                item.cacheFileName = object.getString("cacheFileName");
                item.progress = object.getInt("progress");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + aFileName, e);
        }
        return map;
    }

    /**
     * Writes the map to a file of the app's files directory, replacing it.
     */
    public void save(Context aContext, String aFileName) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            // Only building the JSON holds the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("status", item.status.name());
                    object.put("fileCached", item.fileCached);
                    object.put("cacheFileName", item.cacheFileName);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException("Cannot write cache file " + aFileName, e);
        }
        // MODE_PRIVATE opens the file for this app only and replaces its previous contents.
        try (OutputStream out = aContext.openFileOutput(aFileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Callers hold the map's monitor. A missing key gets a new CacheItem stored under it before it
     * is returned.
     */
    private CacheItem entry(String aKey) {
        CacheItem item = items.get(aKey);
        if (item == null) {
            item = new CacheItem();
            items.put(aKey, item);
        }
        return item;
    }

    private void notifyChanged(String aKey, CacheItem.ItemStatus aStatus) {
        AudioCacheControl.StatusListener listener = statusListener;
        // A null status is the mutators' way of saying nothing changed.
        if (aStatus != null && listener != null)
            listener.onStatusChanged(aKey, aStatus);
    }

    private String resolve(String aName) {
        // Both null and empty names resolve to the empty string.
        if (aName == null || aName.length() == 0)
            return "";
        if (new File(aName).isAbsolute())
            return aName;
        // Relative names are resolved at call time, so entries follow a later setDirectory.
        return new File(getDirectory(), aName).getPath();
    }
}
