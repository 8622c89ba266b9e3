/*
 * Drives Track Info on the three screens the way a user does. open() launches a screen and waits
 * for its rows, and trackInfo() long-presses a row and clicks the menu item of group 6. Then
 * info() or expectToast() waits for the track-info dialog or the error toast, and shown() flattens
 * the dialog into one comparable string. Tags reach the app through ShadowMediaMetadataRetriever,
 * keyed by DataSource: remote rows by their URI, assets by the "asset@offset" name the setUp
 * transform gives them. The controller field holds the latest screen, which each test destroys
 * before opening another, and savedPlaylist() must run before open().
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Track Info from each screen's context menu (group 6) — the progress dialog, then the
 * track-info dialog filled from file tags (MediaMetadataRetriever's stand-in) or from a live
 * station's status page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class TrackInfoTest {
    /**
     * Listener counts change with connections, so they are matched as \d+. The fixed numbers
     * follow ContentHost: MAX_LISTENERS is 32, and LIVE_BITRATE is 8000 * 8 / 1000 = 64.
     */
    private static final String LIVE_BLOCK = "Stream: Online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\n"
            + "Maximum listeners: 32\nBitrate: 64 kbps";
    private ContentHost host;
    private AppHost android;
    /**
     * Set by every open() call, so it always refers to the most recently launched screen.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        host = AppHost.startContentHost();
        android = new AppHost();
        // An asset reaches the retriever as (descriptor, offset): its offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Drops the descriptor transform installed in setUp, so later tests do not inherit it.
        DataSource.reset();
        if (host != null) host.stop();
    }

    @Test
    public void tonesShowAssetFileAndStreamInfo() throws Exception {
        // Asset tags can be given before launch because their key comes from the package offset
        // alone.
        tag(asset("tone1.ogg"), "Ardila", null, "2024");
        Activity screen = open(Audio353246.class, 4);
        // A remote row's URI is known only once the list has loaded, so it is tagged after open().
        tag(source(screen, 2), null, "Remote Tones", null);
        // Artist and Year come from the tags, and the title and description come from the track.
        // Album has no tag, so its row stays hidden and is left out.
        assertEquals("Morning Tone | Artist: Ardila | Year: 2024 | Description: A three second A, stored with the app",
                shown(close(info(screen, 0))));
        assertEquals("Remote Tone E | Album: Remote Tones | Description: A four second E from the content host",
                shown(close(info(screen, 2))));
        // The live row is last and is not closed. Its song part is matched loosely because
        // ContentHost changes the song every 20 seconds.
        assertTrue(shown(info(screen, 3)).matches("Ardila Live Radio\n\nStation Tone .+ \\| " + LIVE_BLOCK
                + " \\| Description: The content host live station, three tones in turn"));
    }

    @Test
    public void playlistsShowAssetFileAndStreamInfo() throws Exception {
        tag(asset("tone3.wav"), null, "Chimes", "1999");
        Activity screen = open(Audio353266.class, 5);
        tag(source(screen, 1), "Content Host", null, null);
        assertEquals("Short Chime | Album: Chimes | Year: 1999 | Description: A one second high E, stored with the app",
                shown(close(info(screen, 0))));
        // The remote playlist row has no Description row, since an M3U entry carries only a length
        // and a title.
        assertEquals("Remote Tone C | Artist: Content Host", shown(close(info(screen, 1))));
        assertTrue(shown(info(screen, 4)).matches("Ardila Live Radio\n\nStation Tone .+ \\| " + LIVE_BLOCK
                + " \\| Description: The content host live station, three tones in turn"));
    }

    @Test
    public void podcastEpisodeShowsTagsAndFeedImage() {
        Activity screen = open(Audio353258.class, 4);
        // The episode's URI comes from the loaded feed, so its tags are added after the list has
        // loaded.
        tag(source(screen, 0), "Ardila Content Host", "Ardila Tones Podcast", "2025");
        Dialog info = info(screen, 0);
        assertEquals("Episode 3: The Fifth | Artist: Ardila Content Host | Album: Ardila Tones Podcast | Year: 2025"
                + " | Description: A six second D, the newest episode", shown(info));
        assertArtShown(info);
    }

    @Test
    public void cancellingProgressDialogCancelsFetch() {
        Class<?>[] screens = {Audio353246.class, Audio353258.class, Audio353266.class};
        // For each screen, the row whose fetch is cancelled; open() waits for one more row than
        // this index, so that row exists.
        int[] rows = {0, 3, 0};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class), rows[i] + 1);
            // The fetch is held until the user has cancelled, then let run.
            List<Runnable> held = new ArrayList<>();
            // Background work of AsyncTasks is queued in held instead of being run, so the fetch
            // is still pending when the dialog is cancelled.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            Dialog progress = trackInfo(screen, rows[i]);
            progress.cancel();
            android.pump();
            // The default executor is restored first, so any task the held work starts runs
            // normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The held fetch now finishes after the cancel. The asserts below require that its
            // late result opens no dialog and shows no toast.
            held.forEach(Runnable::run);
            android.pump();
            assertFalse(progress.isShowing());
            // The cancelled progress dialog is still the latest one, which proves no track-info
            // dialog was created.
            assertSame(screens[i].getSimpleName(), progress, ShadowDialog.getLatestDialog());
            assertEquals(0, ShadowToast.shownToastCount());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void missingAssetShowsTitleAndDescriptionOnly() throws Exception {
        // A playlist saved by an earlier version names an asset this version no longer has.
        savedPlaylist(Audio353266.class, "asset", "removed.wav");
        Activity screen = open(Audio353266.class, 1);
        // Only the title and description saved in the playlist are shown. The missing asset yields
        // no tags and no error toast.
        assertEquals("Track 0 | Description: Saved track 0", shown(info(screen, 0)));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedFetchShowsToast() throws Exception {
        // tone-392.wav is a real file on ContentHost, so the failure for this row comes only from
        // the exception registered below.
        String unreadable = "http://localhost:8765/audio/tone-392.wav";
        // freePort() closes its socket before returning, so nothing normally listens at this
        // address and the status fetch fails.
        String silent = "http://127.0.0.1:" + freePort() + "/live";
        // The key is built from the plain URI string, so it must equal the data source the app
        // hands to the retriever.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        savedPlaylist(Audio353258.class, "file", unreadable, "live", silent);
        savedPlaylist(Audio353266.class, "file", unreadable, "live", silent);
        Activity tones = open(Audio353246.class, 4);
        ShadowMediaMetadataRetriever.addException(source(tones, 2), new IllegalArgumentException());
        // Row 2 of the tones screen is a remote file, made to fail by the exception registered
        // just above; this gives the first toast.
        expectToast(tones, 2, 1);
        controller.pause().stop().destroy();
        for (Class<?> type : new Class<?>[] {Audio353258.class, Audio353266.class}) {
            Activity screen = open(type.asSubclass(Activity.class), 2);
            // Toast counts add up across screens, so each expected count is the current count plus
            // one.
            expectToast(screen, 0, ShadowToast.shownToastCount() + 1);
            // Row 1 is the live track whose port has no listener.
            expectToast(screen, 1, ShadowToast.shownToastCount() + 1);
            controller.pause().stop().destroy();
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h320dp")
    public void dialogSurvivesRecreation() throws Exception {
        // Row 0 of the tones screen and of the playlists screen are these two assets. Row 0 of the
        // podcast screen is tagged after it loads.
        tag(asset("tone1.ogg"), "Ardila", "Tones", "2024");
        tag(asset("tone3.wav"), "Ardila", "Chimes", "1999");
        Class<?>[] screens = {Audio353246.class, Audio353258.class, Audio353266.class};
        for (Class<?> type : screens) {
            Activity screen = open(type.asSubclass(Activity.class), 1);
            if (type == Audio353258.class) tag(source(screen, 0), "Ardila", "Podcast", "2025");
            Dialog info = info(screen, 0);
            String fields = shown(info);
            ScrollView scroller = info.findViewById(R.id.scrollview);
            scroller.scrollTo(0, 30);
            assertEquals(type.getSimpleName(), 30, scroller.getScrollY());
            // The activity is destroyed and rebuilt. The dialog must come back as a new instance
            // with the same rows, the same scroll position and, for the podcast screen, the same
            // art.
            controller.recreate();
            android.pump();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored != info && restored.isShowing());
            assertEquals(fields, shown(restored));
            assertEquals(30, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
            if (type == Audio353258.class) assertArtShown(restored);
            controller.pause().stop().destroy();
        }
    }

    /**
     * The rules of the status page: seven fields whose song title keeps its commas and entities; a
     * page that is not a status page (-1) or has bad fields (-3) is kept as the failing page and not
     * fetched again; an unreadable page (-2) is fetched again.
     */
    @Test
    public void statusPageRules() throws Exception {
        // Both are arrays so the handler lambda can see later changes. The seven fields are
        // current, status, peak, max, unique, bitrate and title, and the title itself holds a
        // comma and an entity.
        String[] page = {"<HTML><BODY>3,1,5,32,4,128,Tom &amp; Jerry, live</BODY></HTML>"};
        int[] code = {200};
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 on loopback takes any free port; the real port is read back from getAddress().
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
        try {
            String base = "http://127.0.0.1:" + station.getAddress().getPort();
            // All three live tracks share this host. The app's status fetches therefore all hit
            // the one /7.html handler, which counts them.
            savedPlaylist(Audio353266.class, "live", base + "/a", "live", base + "/b", "live", base + "/c");
            Activity screen = open(Audio353266.class, 3);
            // Fields 3, 1, 5, 32, 4 and 128 become "Listeners: 3 (4 unique)", "Peak listeners: 5",
            // "Maximum listeners: 32" and "Bitrate: 128 kbps". The title keeps its comma and shows
            // & for &amp;.
            assertEquals("Track 0\n\nTom & Jerry, live | Stream: Online\nListeners: 3 (4 unique)\nPeak listeners: 5\n"
                    + "Maximum listeners: 32\nBitrate: 128 kbps | Description: Saved track 0", shown(close(info(screen, 0))));
            page[0] = "ICY 200 OK";
            expectToast(screen, 0, 1);
            // The page that failed is kept, so reopening row 0 shows only the saved fields and
            // fetches nothing.
            assertEquals("Track 0 | Description: Saved track 0", shown(close(info(screen, 0))));
            page[0] = "<html><body>3,1,5,32,4,x,Song</body></html>";
            expectToast(screen, 1, 2);
            assertEquals("Track 1 | Description: Saved track 1", shown(close(info(screen, 1))));
            // The count traced: row 0 succeeded (1), row 0 met a non-status page (2), and row 1
            // met a bad bitrate field (3). The two reopenings fetched nothing. A good page is not
            // kept, since row 0 was fetched again.
            assertEquals(3, fetches.get());
            code[0] = 404;
            expectToast(screen, 2, 3);
            expectToast(screen, 2, 4);
            // A 404 counts as an unreadable page, so both attempts on row 2 fetch again: 3 + 2 =
            // 5.
            assertEquals(5, fetches.get());
        } finally {
            station.stop(0);
        }
    }

    /**
     * Fails the test unless, within a limit of 15000, the adapter has at least rows items and the
     * list has at least rows laid-out children. Otherwise a later findViewHolderForAdapterPosition
     * could return null.
     */
    private <T extends Activity> Activity open(Class<T> type, int rows) {
        controller = android.launch(type, null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(android.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows
                && list.getChildCount() >= rows, 15000));
        return controller.get();
    }

    /** Long-presses the row and picks Track info in its context menu; returns the progress dialog. */
    private static Dialog trackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Every item in group 6 is clicked, with its position also passed as the id.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == 6) menu.performItemClick(null, i, i);
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing right after the click, before any pumping.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Track Info on the row; returns the track-info dialog that replaces the progress dialog. */
    private Dialog info(Activity screen, int row) {
        Dialog progress = trackInfo(screen, row);
        // The track-info dialog is the support-library AlertDialog. This tells it apart from the
        // platform AlertDialog that holds the context menu.
        assertTrue(android.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Track Info on the row ends in the error toast, the toastCount-th of the test, and no dialog. */
    private void expectToast(Activity screen, int row, int toastCount) {
        Dialog progress = trackInfo(screen, row);
        // toastCount is the running total for the whole test, not the count for this call.
        assertTrue(android.pumpUntil(() -> ShadowToast.shownToastCount() == toastCount, 10000));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // No dialog has appeared since the progress dialog, so the failure opened no track-info
        // dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Presses OK on the track-info dialog. */
    private Dialog close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run before the next long-press reads the latest dialog.
        android.pump();
        return info;
    }

    /** The dialog's rows as "title | Heading: text | ...", checking that heading, line and text show together. */
    private static String shown(Dialog info) {
        // For a live row the expected strings show this title text as the track title, a blank
        // line and the current song title.
        StringBuilder out = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        // Each triple is heading, divider line and text. The fixed order here (artist, album,
        // year, station, description) sets the order of every expected string.
        int[][] rows = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int[] row : rows) {
            int visibility = info.findViewById(row[2]).getVisibility();
            // A heading or line whose visibility differs from its text fails the test; this is the
            // "show together" rule.
            assertEquals(visibility, info.findViewById(row[0]).getVisibility());
            assertEquals(visibility, info.findViewById(row[1]).getVisibility());
            if (visibility == View.VISIBLE) {
                out.append(" | ").append(((TextView) info.findViewById(row[0])).getText()).append(": ")
                        .append(((TextView) info.findViewById(row[2])).getText());
            }
        }
        return out.toString();
    }

    private void assertArtShown(Dialog info) {
        ImageView art = info.findViewById(R.id.album_art);
        // The art loads after the dialog opens, so the drawable is waited for, up to a limit of
        // 10000.
        assertTrue(android.pumpUntil(() -> art.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, art.getVisibility());
    }

    /** Gives the retriever's stand-in the tags of a data source. */
    private static void tag(DataSource source, String artist, String album, String year) {
        // A null argument adds no tag for that key, so the matching dialog row stays hidden.
        if (artist != null) ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        if (album != null) ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        if (year != null) ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + name)) {
            // Must match the setUp transform: an asset stored at offset 1234 in the package
            // becomes "asset@1234" on both sides.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /** The data source of a row's remote file, as the screen's list holds it. */
    private static DataSource source(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The URI is read from the adapter's item, so the key is exactly the one the app passes to
        // the retriever.
        return DataSource.toDataSource(((PlaylistAdapter) list.getAdapter()).getItem(row).uri);
    }

    /** Leaves the playlist that a screen saved on an earlier run; its manager loads it on the next start. */
    private static void savedPlaylist(Class<?> screen, String... typesAndUris) throws IOException {
        // Arguments come in type and URI pairs; a trailing odd argument is dropped. For example,
        // ("live", a, "live", b) gives n = 2 tracks, titled "Track 0" and "Track 1".
        int n = typesAndUris.length / 2;
        String[] types = new String[n], files = new String[n], titles = new String[n], descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndUris[2 * i];
            files[i] = typesAndUris[2 * i + 1];
            titles[i] = "Track " + i;
            descriptions[i] = "Saved track " + i;
        }
        Playlist playlist = new Playlist.PlaylistExpander(screen.getName(), "Saved").addTracks(files, titles, descriptions, types).build();
        // Saved as the screen's simple name plus "_playlist.json", for example
        // "Audio353266_playlist.json", under a playlist named by the full class name.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), screen.getSimpleName() + "_playlist.json");
    }

    private static int freePort() throws IOException {
        // Binds any free loopback port, then closes the socket, returning a port that was free a
        // moment ago.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
