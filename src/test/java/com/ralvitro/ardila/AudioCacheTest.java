/*
 * End-to-end Robolectric tests of downloading and the audio cache: each test starts a fresh
 * AppHost process, launches playlist screens, drives their rows' context menus and
 * AudioCacheService's command intents, and waits through pumpUntil on row texts, service state and
 * the broadcasts that listen collects in heard. The later tests call AudioCacheMap and
 * FileDownloader directly. Helpers map a track URI to its row, read the row's status text and pick
 * a menu entry by group id, so a test reads like user actions.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.ralvitro.ardila.CacheItem.ItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the audio cache, from the screens' context menus (groups 11-19) and
 * through AudioCacheService's own intents, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class AudioCacheTest {
    /**
     * File name of the shared cache map; LOADED and SAVED broadcasts for it carry this name.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Prefix of the extras the cache service and downloader put on their broadcasts and read from
     * command intents.
     */
    private static final String EXTRA = "com.ralvitro.ardila.extra.";
    private static final String ACTION = "com.ralvitro.ardila.AudioCache.action.";
    /**
     * Tracks on localhost:8765 that the playlists list; PAGE is served as text/html, which the
     * downloader refuses.
     */
    private static final String TONE_E = "http://localhost:8765/audio/tone-330.wav";
    private static final String TONE_C = "http://localhost:8765/audio/tone-523.wav";
    private static final String PAGE = "http://localhost:8765/page.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Open screens in launch order; close removes them, and tearDown closes whatever a test left
     * open.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Every broadcast the listeners receive. Reads copy it first, so a receiver adding to it
     * during a scan cannot break the iteration.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null when a content host was already serving the port; tearDown then leaves that one
     * running.
     */
    private ContentHost host;
    /**
     * Replaced by startProcess; cache() and audio() always ask the current one.
     */
    private AppHost system;

    @Before
    public void setUp() throws Exception {
        host = AppHost.startContentHost();
        startProcess();
        // Every source Robolectric's MediaPlayer opens reports a 4000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    @After
    public void tearDown() {
        while (!screens.isEmpty()) {
            close(screens.get(0));
        }

        // Stops the cache service's work before the next test; the pump delivers what that leaves
        // queued.
        cache().onDestroy();
        system.pump();
        // Waits for pending SharedPreferences apply() writes so they cannot spill into the next
        // test.
        QueuedWork.waitToFinish();
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void downloadFromMenuShowsQueuedDownloadingDownloadedThenPlays() {
        Activity screen = launch(Audio353258.class);
        int row = row(screen, TONE_C);
        assertTrue(press(screen, row, 11));
        // Only the main looper runs and no start intents are delivered, so the row is read while
        // the download is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("queued", status(screen, row));
        assertTrue(system.pumpUntil(() -> audio().isPlaying() && TONE_C.equals(audio().getCurrentItem().uri), 15000));
        assertEquals("downloaded", status(screen, row));
        // Distinct STATUS values broadcast for the track, in the order first heard.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TONE_C).subList(0, 3));
        // getItemPath resolves the cache entry to an absolute file; a non-empty file there shows
        // the bytes really landed.
        assertTrue(new File(cache().getItemPath(TONE_C)).length() > 0);
        // The downloaded copy is what plays.
        assertFalse(audio().isStreaming());
    }

    @Test
    public void enqueueFromMenuDownloadsWithoutPlaying() {
        Activity screen = launch(Audio353266.class);
        download(screen, row(screen, TONE_C), TONE_C);
        system.pump();
        // Group 12 only enqueues, unlike group 11, so the player never gets a track.
        assertFalse(audio().hasTrack());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 means a chunked body; the handler then blocks on the latch, holding the
            // download in DOWNLOADING until release counts down.
            exchange.sendResponseHeaders(200, 0);

            try (OutputStream out = exchange.getResponseBody()) {
                release.await();
                out.write(new byte[65536]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        slow.start();
        String slowUri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";

        try {
            Activity screen = launch(Audio353246.class);
            command("DOWNLOAD", slowUri);
            // Waits until the slow download has really begun, so the next enqueue has to queue
            // behind it.
            assertTrue(system.pumpUntil(() -> cache().getItem(slowUri).status == DOWNLOADING, 10000));
            int row = row(screen, TONE_E);
            assertTrue(press(screen, row, 12));
            system.pump();
            assertEquals("queued", status(screen, row));
            // Group 13 cancels the row's queued download; cancelDownload then stops the running
            // one.
            assertTrue(press(screen, row, 13));
            cache().cancelDownload(slowUri);
            system.pump();
            // Unblocks the server so the stalled read returns and the downloader can act on its
            // cancellation.
            release.countDown();
            assertTrue(system.pumpUntil(() -> "cancelled".equals(status(screen, row)) && cache().getItem(slowUri).status == CANCELLED, 10000));
            assertFalse(new File(cache().getItemPath(TONE_E)).exists());
            // No partial file is left for the cancelled running download.
            assertFalse(new File(cache().getItemPath(slowUri) + ".part").exists());
            assertNull(downloadNotification());
        } finally {
            // Counted down again in case an assertion failed first, so the server thread is not
            // left waiting when stop runs.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFileOnEachScreenAndByIntent() {
        for (Class<? extends Activity> type : Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class)) {
            Activity screen = launch(type);
            // Audio353246 lists TONE_E; the other two screens list TONE_C.
            String uri = type == Audio353246.class ? TONE_E : TONE_C;
            int row = row(screen, uri);
            File file = download(screen, row, uri);
            // Group 19 deletes the row's downloaded copy.
            assertTrue(press(screen, row, 19));
            assertTrue(type.getSimpleName(), system.pumpUntil(() -> "ready".equals(status(screen, row)) && !file.exists(), 5000));
            if (type == Audio353266.class) {
                download(screen, row, uri);
                // The same delete through the service's DELETE intent instead of the menu.
                command("DELETE", uri);
                assertTrue(system.pumpUntil(() -> "ready".equals(status(screen, row)) && !file.exists(), 5000));
                // A delete still running when the service goes ends as deleted.
                download(screen, row, uri);
                assertTrue(press(screen, row, 19));
                // Cleared so a DELETED heard earlier cannot satisfy the wait below.
                heard.clear();
                cache().onDestroy();
                assertTrue(system.pumpUntil(() -> heard("DELETED", uri) && !file.exists(), 5000));
            }

            // Each round closes its screen so the next screen type runs alone.
            close(screens.get(0));
        }
    }

    @Test
    public void resetProgressFromMenuClearsTheSavedPosition() {
        for (Class<? extends Activity> type : Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class)) {
            Activity screen = launch(type);
            String uri = type == Audio353246.class ? TONE_E : TONE_C;
            // Stores 61 s of progress, which group 18 must bring back to 0.
            cache().setItemProgress(uri, 61000);
            assertTrue(press(screen, row(screen, uri), 18));
            assertEquals(type.getSimpleName(), 0, cache().getItem(uri).progress);
            // Another row's reset leaves the playing track where it is.
            system.pump();
            // Tapping row 0 starts playback; idleFor then advances the main looper's clock 1.5 s
            // so the position passes 1000 ms.
            rowView(screen, 0).performClick();
            system.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            int position = audio().getPosition();
            assertTrue(press(screen, row(screen, uri), 18));
            system.pump();
            assertTrue(type.getSimpleName(), position >= 1000 && audio().getPosition() >= position);
            close(screens.get(0));
        }
    }

    @Test
    public void downloadingACachedTrackAnswersAlreadyInCache() {
        Activity screen = launch(Audio353246.class);
        int row = row(screen, TONE_E);
        download(screen, row, TONE_E);
        // Group 11 on a track already downloaded: the service answers ALREADY_IN_CACHE instead of
        // downloading again, and posts no download notification.
        assertTrue(press(screen, row, 11));
        assertTrue(system.pumpUntil(() -> heard("ALREADY_IN_CACHE", TONE_E), 5000));
        assertEquals("ready", status(screen, row));
        assertNull(downloadNotification());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        command("DOWNLOAD", PAGE);
        // The downloader's refusal reaches the screens as the cache's ERROR, naming the type.
        assertTrue(system.pumpUntil(() -> new ArrayList<>(heard).stream().anyMatch(intent -> intent.getAction().endsWith("ERROR")
                && String.valueOf(intent.getStringExtra(EXTRA + "ERROR_MESSAGE")).contains("text/html")), 10000));
        assertEquals(ERROR, cache().getItem(PAGE).status);
        assertFalse(new File(cache().getItemPath(PAGE)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void cacheIsMergedSavedAndReloadedAfterRestart() throws Exception {
        // A downloaded file plus a separate cache file for Audio353246 that the screen merges into
        // the shared map on launch.
        File audio = new File(AudioCacheMap.getDirectory(), "tone-e.wav");
        assertTrue(audio.getParentFile().mkdirs() && audio.createNewFile());
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(TONE_E, "tone-e.wav");
        own.setDownloaded(TONE_E, true);
        own.setStatus(TONE_E, DOWNLOADED);
        own.save(app, "Audio353246_cache.dat");
        Activity screen = launch(Audio353246.class);
        int row = row(screen, TONE_E);
        // The screen's own cache file is loaded, merged and then deleted.
        assertTrue(system.pumpUntil(() -> heard("LOADED", "Audio353246_cache.dat") && !app.getFileStreamPath("Audio353246_cache.dat").exists(), 5000));
        assertEquals("downloaded", status(screen, row));
        // SAVE_CACHE writes the merged map to the shared file, checked by loading it back.
        command("SAVE_CACHE", null);
        assertTrue(system.pumpUntil(() -> heard("SAVED", CACHE), 5000));
        assertTrue(AudioCacheMap.load(app, CACHE).isCached(TONE_E));
        close(screens.get(0));
        cache().onDestroy();
        system.pump();
        // A new AppHost clears every static registry, so the relaunched screen must read the
        // shared file from disk.
        startProcess();
        Activity again = launch(Audio353246.class);
        assertTrue(heard("LOADED", CACHE));
        assertEquals("downloaded", status(again, row));
        // The stored relative name comes back as a path under the cache directory.
        assertEquals(audio.getPath(), cache().getItemPath(TONE_E));
    }

    @Test
    public void syncPutsRowsWhoseFilesAreGoneBackToNone() {
        Activity screen = launch(Audio353246.class);
        int row = row(screen, TONE_E);
        File file = download(screen, row, TONE_E);
        // Waits until the download is saved, so the reload below reads an entry that still names
        // the file.
        assertTrue(system.pumpUntil(() -> heard("SAVED", CACHE), 5000));
        // Removes the file without telling the cache.
        assertTrue(file.delete());
        command("LOAD_CACHE", null);
        // NONE maps to an empty status text in PlaylistAdapter.
        assertTrue(system.pumpUntil(() -> "".equals(status(screen, row)), 5000));
        assertEquals(NONE, cache().getItem(TONE_E).status);
    }

    @Test
    public void fileDownloaderReportsErrorsAndProgressAndEchoesTheCacheFile() {
        String answer = "com.ralvitro.ardila.FileDownloader.broadcast.";
        String missing = "http://localhost:8765/missing.wav";
        // The downloader broadcasts under its own prefix, so these are collected next to the
        // cache's.
        listen(answer, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR");

        // The missing URL gets an error answer and TONE_E downloads into the files directory; both
        // name a cache file other than the shared one.
        for (String uri : new String[]{missing, TONE_E}) {
            app.startService(new Intent(app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "TO_PATH", new File(app.getFilesDir(), Uri.parse(uri).getLastPathSegment()).getPath())
                    .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "Other_cache.dat")
                    .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        }

        assertTrue(system.pumpUntil(() -> heard(answer + "DOWNLOADED", TONE_E), 10000));
        assertTrue(heard(answer + "ERROR", missing));
        Intent progress = null;

        // Every downloader broadcast must echo the cache file name it was given; the last PROGRESS
        // seen is kept for the check below.
        for (Intent intent : new ArrayList<>(heard)) {
            if (intent.getAction().startsWith(answer)) {
                assertEquals("Other_cache.dat", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            }

            if (intent.getAction().endsWith("PROGRESS")) {
                progress = intent;
            }
        }

        long size = new File(app.getFilesDir(), "tone-330.wav").length();
        // The final PROGRESS covers the whole file: bytes so far and the total both equal its
        // size.
        assertEquals(Arrays.asList(size, size), Arrays.asList(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0),
                progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0)));
    }

    @Test
    public void cacheMapFileErrorsPathsAndMerge() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setPath(TONE_E, "e.wav");
        loaded.setDownloaded(TONE_E, true);
        loaded.setProgress(TONE_C, 1500);
        // A missing file throws FileNotFoundException, while the malformed one below throws
        // another IOException, so callers can tell the two apart.
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.load(app, "Absent_cache.dat"));

        try (OutputStream out = app.openFileOutput("Bad_cache.dat", 0)) {
            // JSON whose one item carries a numeric key.
            out.write("{\"items\":[{\"key\":1}]}".getBytes());
        }

        assertFalse(assertThrows(IOException.class, () -> AudioCacheMap.load(app, "Bad_cache.dat")) instanceof FileNotFoundException);
        File e = new File(AudioCacheMap.getDirectory(), "e.wav");
        // Relative names resolve against the cache directory, by key or by file name; absolute ones stay.
        assertEquals(Arrays.asList(e.getPath(), e.getPath(), "/x/c.wav", ""),
                Arrays.asList(loaded.getPath(TONE_E), loaded.getPath("e.wav"), loaded.getPath("/x/c.wav"), loaded.getPath("")));
        e.getParentFile().mkdirs();
        assertTrue(e.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Collects each deletion the map reports, as "key path success".
        loaded.deleteCallback = (key, path, success) -> deleted.add(key + " " + path + " " + success);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(TONE_E, "new.wav");
        other.setDownloaded(TONE_E, true);
        other.setStatus(PAGE, ERROR);
        // other's entry for TONE_E replaces loaded's, while TONE_C, absent from other, keeps its
        // progress of 1500.
        loaded.merge(other);
        // The callback may come later, so the test pumps until it arrives.
        assertTrue(system.pumpUntil(() -> !deleted.isEmpty(), 5000));
        // A merge replaces the entry and deletes the file it had through the delete callback.
        assertEquals(Collections.singletonList(TONE_E + " " + e.getPath() + " true"), deleted);
        assertFalse(e.exists());
        assertEquals(Arrays.asList("new.wav", ERROR, 1500),
                Arrays.asList(loaded.getItem(TONE_E).cacheFileName, loaded.getStatus(PAGE), loaded.getItem(TONE_C).progress));
    }

    @Test
    public void downloadRefusedForAnUnwritableCacheLeavesNoNotification() throws Exception {
        File blocker = new File(app.getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        // The cache directory would lie under a plain file, so it can never be created.
        AudioCacheMap.setDirectory(new File(blocker, "audio").getPath());
        // The false return comes before any item is registered.
        assertFalse(cache().download(TONE_E, false, false, null));
        assertFalse(cache().isItemLoaded(TONE_E));
        assertNull(downloadNotification());
    }

    private AudioCacheService cache() {
        return system.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return system.service(AudioService.class);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no download notification is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private Activity launch(Class<? extends Activity> type) {
        // If the shared map is already registered, no LOADED will come for it, so the wait only
        // needs the rows.
        boolean selected = AudioCacheService.getCacheMap(CACHE) != null;
        ActivityController<? extends Activity> controller = system.launch(type, null);
        screens.add(controller);
        RecyclerView rows = (RecyclerView) (controller.get()).findViewById(R.id.recycler);
        // More than two attached rows shows the playlist arrived; any ERROR also ends the wait.
        assertTrue(system.pumpUntil(() -> rows.getChildCount() > 2 && (selected || heard("LOADED", CACHE) || heard("ERROR", null)), 15000));
        return controller.get();
    }

    private void close(ActivityController<?> screen) {
        // Full teardown order, then a pump to deliver what the screen's destruction started.
        screen.pause().stop().destroy();
        screens.remove(screen);
        system.pump();
    }

    /** Enqueues the row's track from its context menu and waits until its row shows it downloaded. */
    private File download(Activity screen, int row, String uri) {
        assertTrue(press(screen, row, 12));
        assertTrue(system.pumpUntil(() -> "downloaded".equals(status(screen, row)), 15000));
        File file = new File(cache().getItemPath(uri));
        assertTrue(file.exists());
        return file;
    }

    private int row(Activity screen, String uri) {
        // Linear search by URI; the adapter is the screen's PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();

        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).uri.equals(uri)) {
                return i;
            }
        }

        throw new AssertionError("no row for " + uri);
    }

    private View rowView(Activity screen, int position) {
        // A row that is not laid out has no holder, and this throws; the 1200dp-high @Config
        // screen gives room for more rows to be laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(Activity screen, int position) {
        // The text PlaylistAdapter's cacheStatusText wrote: a lower-case status name, or empty.
        return ((TextView) rowView(screen, position).findViewById(R.id.status)).getText().toString();
    }

    /** Long-presses the row and picks the context-menu entry of the group, as the user does. */
    private boolean press(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu through the row's OnCreateContextMenuListener, i.e. PlaylistAdapter's
        // RowHolder and the screen's ContextMenuListener.
        rowView(screen, position).createContextMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The group's first item goes to the screen as if chosen; the screen's boolean
                // answer is returned.
                return screen.onContextItemSelected(item);
            }
        }

        throw new AssertionError("no context-menu group " + group + " on row " + position);
    }

    private void command(String action, String uri) {
        // The action gets the cache's prefix; uri may be null for commands that act on the whole
        // cache.
        app.startService(new Intent(ACTION + action).setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    private void listen(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(prefix + action);
        }

        // Broadcasts sent with CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers with the current LocalBroadcastManager instance, so startProcess calls this
        // after the new AppHost has dropped the old one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private boolean heard(String action, String key) {
        for (Intent intent : new ArrayList<>(heard)) {
            // Matches by action suffix, so "ERROR" also matches the downloader's ERROR; key is
            // compared with FROM_URI, FILE and FILENAME, and null accepts any.
            if (intent.getAction().endsWith(action) && (key == null || key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || key.equals(intent.getStringExtra(EXTRA + "FILE")) || key.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                return true;
            }
        }

        return false;
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();

        for (Intent intent : new ArrayList<>(heard)) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Each status counts once, in order of first arrival; only broadcasts whose FILE is
            // the URI count.
            if (status != null && uri.equals(intent.getStringExtra(EXTRA + "FILE")) && !result.contains(status)) {
                result.add(status);
            }
        }

        return result;
    }

    /** A new process: a fresh system with its services, and a fresh ear on the cache's broadcasts. */
    private void startProcess() {
        // The new AppHost must come before listen, since it drops the broadcast manager that
        // listen registers with.
        system = new AppHost();
        heard.clear();
        listen("com.ralvitro.ardila.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR", "ALREADY_IN_CACHE");
    }

}
