/*
 * Drives the three playlist screens end to end under Robolectric, then checks Playlist's own rules
 * directly. setUp starts the content host, makes a fresh AppHost and registers one local receiver
 * that turns every manager broadcast into a short string in events. A test launches a screen and
 * pumps through AppHost until an expected event appears. It then compares events, the screen's
 * adapter rows, the service's playlist and the saved JSON file. Relay briefly routes HTTP for the
 * content port through a scripted proxy, so a test can hold a request open or return a failing
 * answer. The rule tests build lists with PlaylistExpander and round-trip them with
 * PlaylistLoader, with no screen involved.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvitro.ardila.Playlist.AdvanceType;
import com.ralvitro.ardila.Playlist.RepeatMode;
import com.ralvitro.ardila.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each screen builds, expands, saves and loads its playlist through its own playlist
 * manager (AppHost hands it the screens' intents, the content host serves the feed and the m3u);
 * then the Playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class PlaylistTest {
    /**
     * Base URL of the content host; describe() replaces it with "/" so expected URIs stay short,
     * e.g. H + "audio/tone-523.wav" becomes "/audio/tone-523.wav".
     */
    private static final String H = "http://localhost:8765/";
    private static final List<String> TONES = asList("Morning Tone", "Evening Tone", "Remote Tone E", "Ardila Live Radio");
    private static final List<String> EPISODES = asList("Episode 3: The Fifth", "Episode 2: The Third", "Episode 1: The Root", "Remote Tone C");
    private static final List<String> M3U = asList("Short Chime", "Remote Tone C", "Remote Tone G", "Remote Tone high E", "Ardila Live Radio");
    /**
     * Events of an expandable screen's first start: no saved file yet (NOT_FOUND), so the manager
     * expands the sources and then saves the result.
     */
    private static final List<String> FIRST_START = asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentHost host;
    /**
     * A field rather than a constant because the shuffle test swaps in a new AppHost to get a new
     * player.
     */
    private AppHost android;

    /** The managers' broadcasts as NAME or NAME:STATUS (the STATUS extra; for PLAYLIST_LOADED the stored one). */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = AppHost.startContentHost();
        android = new AppHost();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match; an
        // IntentFilter rejects an intent whose categories it lacks.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : asList("246", "258", "266")) {
            for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                // Covers all five broadcasts of all three screens' managers, so one receiver sees
                // every event, e.g.
                // "com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.ERROR".
                filter.addAction("com.ralvitro.ardila.Audio353" + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" gives
                // "PLAYLIST_SAVED".
                String name = action.substring(action.lastIndexOf('.') + 1);
                String status = intent.getStringExtra("com.ralvitro.ardila.PlaylistManager.extra.STATUS");
                if (name.equals("PLAYLIST_LOADED")) {
                    // PLAYLIST_LOADED carries its status in the manager's preferences rather than
                    // in the extra. The file name is the action up to ".broadcast", e.g.
                    // "com.ralvitro.ardila.Audio353266.PlaylistManager", which yields
                    // "PLAYLIST_LOADED:FRESH".
                    status = app.getSharedPreferences(action.substring(0, action.indexOf(".broadcast")), 0).getString("STATUS", null);
                }
                events.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // host stays null if startContentHost threw in setUp.
        if (host != null) host.stop();
    }

    @Test
    public void nonExpandableScreenBuildsItsListFromItsArrays() throws IOException {
        Activity screen = android.launch(Audio353246.class, null).get();
        // Audio353246 is not expandable, so its rows come straight from its arrays and its manager
        // broadcasts nothing, as the empty events check below confirms.
        assertEquals(TONES, titles(screen));
        Playlist list = android.service(AudioService.class).getPlaylist();
        assertEquals(asList("ASSET Morning Tone tone1.ogg", "ASSET Evening Tone tone2.ogg",
                "FILE Remote Tone E /audio/tone-330.wav", "LIVE Ardila Live Radio /live"), describe(list));
        // Opening the first two URIs under the list's folder fails with IOException unless those
        // assets exist.
        for (int i = 0; i < 2; i++) app.getAssets().open(list.folder + "/" + list.getItemUri(i)).close();
        assertTrue(events.isEmpty());
    }

    @Test
    public void firstStartExpandsTheFeedAndTheM3uAndSavesThem() throws IOException {
        // Each start() clears events first, so the second screen's FIRST_START check sees only its
        // own events.
        Activity podcast = start(Audio353258.class, "PLAYLIST_SAVED").get();
        assertEquals(FIRST_START, events);
        assertEquals(EPISODES, titles(podcast));
        Playlist saved = saved("Audio353258_playlist.json");
        assertEquals(EPISODES, titles(saved));
        // Channel title, cover image and the first episode's enclosure and description, as the
        // content host's feed serves them.
        assertEquals(asList("Ardila Tones Podcast", H + "cover.png", H + "audio/episode3.wav",
                "A six second D, the newest episode"), asList(saved.title, saved.coverArt, saved.getItemUri(0), saved.getItem(0).description));

        Activity lists = start(Audio353266.class, "PLAYLIST_SAVED").get();
        assertEquals(FIRST_START, events);
        assertEquals(M3U, titles(lists));
        assertEquals(asList("ASSET Short Chime tone3.wav", "FILE Remote Tone C /audio/tone-523.wav",
                "FILE Remote Tone G /audio/tone-392.wav", "FILE Remote Tone high E /audio/tone-659.wav",
                "LIVE Ardila Live Radio /live"), describe(saved("Audio353266_playlist.json")));
    }

    @Test
    public void nextStartLoadsTheSavedListWhenFreshAndExpandsWhenStale() throws IOException {
        // The first run expands and saves, and leaving saves once more, so a file exists before
        // the next start.
        stop(start(Audio353266.class, "PLAYLIST_SAVED"));
        ActivityController<? extends Activity> fresh = start(Audio353266.class, "PLAYLIST_SAVED");
        // A fresh file is loaded instead of expanded, yet the manager still saves afterwards.
        assertEquals(asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED"), events);
        assertEquals(M3U, titles(fresh.get()));
        stop(fresh);

        // Expanded 25 h ago, though saved again just now.
        Path file = app.getFileStreamPath("Audio353266_playlist.json").toPath();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // 25 * 3600000 = 90,000,000 ms. Only builtAt is moved back, so staleness must be judged
        // from that field, not from the file's time.
        long dayAgo = System.currentTimeMillis() - 25 * 3600000L;
        // replaceFirst only changes the first "builtAt":<digits> match, which leaves the rest of
        // the JSON as saved.
        Files.write(file, json.replaceFirst("\"builtAt\":\\d+", "\"builtAt\":" + dayAgo).getBytes(StandardCharsets.UTF_8));
        Activity stale = start(Audio353266.class, "PLAYLIST_SAVED").get();
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(M3U, titles(stale));
    }

    @Test
    public void refreshExpandsAgainWithTheProgressShown() {
        // Every source reports 4000 ms duration and no preparation delay, so the row clicked below
        // can be prepared by ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        for (Class<? extends Activity> type : asList(Audio353258.class, Audio353266.class)) {
            ActivityController<? extends Activity> controller = start(type, "PLAYLIST_SAVED");
            Activity screen = controller.get();
            MenuItem refresh = menu(screen).findItem(R.id.refresh);
            // The refresh item's expanded action view serves as the progress indicator; it is
            // collapsed once a list is in place.
            assertFalse(refresh.isActionViewExpanded());
            // Cleared after start so only the refresh's own events are compared.
            events.clear();
            menu(screen).performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            await("PLAYLIST_SAVED");
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(type == Audio353258.class ? EPISODES : M3U, titles(screen));

            // Left while its list expands, the screen's player still moves on to the expanded list.
            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
            android.pump();
            events.clear();
            menu(screen).performIdentifierAction(R.id.refresh, 0);
            // The screen is paused and stopped while the expansion is still running; the manager
            // must still hand its new list to the service.
            controller.pause().stop();
            await("PLAYLIST_EXPANDED");
            // The two managers expose their result through different accessors.
            Playlist expanded = type == Audio353258.class ? Audio353258_PlaylistManager.getCurrentPlaylist() : Audio353266_PlaylistManager.getLoadedPlaylist();
            assertSame(expanded, android.service(AudioService.class).getPlaylist());
            // The expanded list keeps the clicked track as current, matched by the title shown in
            // row 1.
            assertEquals(titles(screen).get(1), expanded.getCurrentItem().title);
        }
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        File file = app.getFileStreamPath("Audio353258_playlist.json");
        // mkdirs() returns false when the folder already exists, hence the isDirectory() fallback.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        // The saved list is a pipe: the manager's load opens it, then waits until the test writes it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        // Launched without await: the load is meant to be stuck on the pipe.
        Activity screen = android.launch(Audio353258.class, null).get();
        // Opening the pipe for writing blocks until the load has opened it for reading. Doing it
        // on a daemon thread with a 15 s limit proves the load is running without hanging the
        // test.
        FutureTask<OutputStream> opened = new FutureTask<>(() -> new FileOutputStream(file));
        Thread opener = new Thread(opened);
        opener.setDaemon(true);
        opener.start();
        try (OutputStream out = opened.get(15, TimeUnit.SECONDS)) {
            // Cancels before the content arrives; the valid JSON written next lets the load
            // finish, and only the CANCELLED_LOADING error may follow.
            cancel();
            out.write(("{\"id\":\"com.ralvitro.ardila.Audio353258\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"current\":-1,"
                    + "\"items\":[{\"source\":\"FILE\",\"uri\":\"http://h/a.wav\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        await("ERROR:CANCELLED_LOADING");
        // No PLAYLIST_LOADED or NOT_LOADED event comes, and the screen shows no rows.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), events);
        assertEquals(asList(), titles(screen));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The cast makes the varargs array hold one null answer; a bare null would pass a null
        // array, and the relay thread would fail on answers[...].
        try (Relay relay = new Relay((String) null)) {
            Activity screen = android.launch(Audio353258.class, null).get();
            // The latch drops once the feed request reached the relay, so the expansion is known
            // to be waiting on its answer.
            assertTrue(android.pumpUntil(() -> relay.asked.getCount() == 0, 15000));
            assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
            cancel();
            await("ERROR:CANCELLED_EXPANDING");
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), events);
            assertEquals(asList(), titles(screen));
            // A cancelled expansion saves nothing.
            assertFalse(app.getFileStreamPath("Audio353258_playlist.json").exists());
        }
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedEndsInErrorExpanding() throws Exception {
        Activity screen;
        // A 404 ends the first expansion; closing this relay restores the proxy before the second
        // one is set up.
        try (Relay notFound = new Relay("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")) {
            screen = start(Audio353258.class, "ERROR:ERROR_EXPANDING").get();
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_EXPANDING"), events);
        }
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // A 200 answer whose HTML body is not a feed checks that a parse failure also ends in
        // ERROR_EXPANDING.
        try (Relay page = new Relay(ok("text/html", "<html><body>Ardila</body></html>"))) {
            events.clear();
            menu(screen).performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            await("ERROR:ERROR_EXPANDING");
        }
        // The progress view collapses after an error as well.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList(), titles(screen));
        assertFalse(app.getFileStreamPath("Audio353258_playlist.json").exists());
    }

    @Test
    public void shuffleReordersTheListAndIsKeptInPreferences() {
        Activity screen = android.launch(Audio353246.class, null).get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The first click turns shuffle on and already reorders the list.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Four tracks come back in their original order one time in 24, so shuffling is retried up
        // to ten more times before the order is judged.
        for (int i = 0; i < 10 && titles(screen).equals(TONES); i++) menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertNotEquals(TONES, titles(screen));
        // Shuffling reorders but neither adds nor drops tracks.
        assertEquals(new HashSet<>(TONES), new HashSet<>(titles(screen)));
        menu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        // Turning shuffle off restores the base order and stores SEQUENTIAL in the activity's
        // preferences.
        assertEquals(TONES, titles(screen));
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.ralvitro.ardila.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", app.getSharedPreferences("com.ralvitro.ardila.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // A later start, with a new player, shows the list shuffled again.
        boolean reordered = false;
        for (int i = 0; i < 10 && !reordered; i++) {
            // Each attempt uses a new AppHost, so the shuffled order comes from the stored SHUFFLE
            // mode, not from the earlier player.
            android = new AppHost();
            reordered = !titles(android.launch(Audio353246.class, null).get()).equals(TONES);
        }
        assertTrue(reordered);
    }

    @Test
    public void repeatCyclesOffOneTrackAllTracks() {
        Activity screen = start(Audio353266.class, "PLAYLIST_SAVED").get();
        AudioService service = android.service(AudioService.class);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Each click moves to the next mode; the toast, the service and its playlist must all
        // agree after every step.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i], service.getPlaylist().repeatMode);
        }
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileTheServicePlaysAnotherList() {
        // Audio353266's list is left in the service; Audio353246 is then launched without taking
        // it over.
        start(Audio353266.class, "PLAYLIST_SAVED");
        Playlist other = android.service(AudioService.class).getPlaylist();
        Activity screen = android.launch(Audio353246.class, null).get();
        assertEquals(-1, currentRow(screen));
        // From no selection, the first next selects row 0 and the second row 1.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, currentRow(screen));
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, currentRow(screen));
        // Moving the selection on another screen must not swap the service's list or move its
        // current track.
        assertSame(other, android.service(AudioService.class).getPlaylist());
        assertEquals(-1, other.getCurrentIndex());
    }

    // ---- rules ----

    @Test
    public void feedM3uAndPlsEntriesExpandWithTheirEdgeCases() throws IOException {
        // Item "No audio" has no enclosure and must be dropped. The untitled item takes its URL as
        // title, and the CDATA description keeps its markup.
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\">"
                + "<channel><title>Feed</title><link>http://h/site</link><itunes:author>Host</itunes:author><category>Music</category>"
                + "<image><url>http://h/cover.png</url><title>Image</title><link>http://h/image</link></image>"
                + "<item><title>One</title><description><![CDATA[First <b>one</b>]]></description><enclosure url=\"http://h/1.wav\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><description>Untitled</description><enclosure url=\"http://h/2.wav\" type=\"audio/wav\"/></item></channel></rss>";
        // EXTINF -1 marks a live entry; blank and '#' lines are skipped. "audio/3.wav" resolves
        // against the m3u's folder to H + "l/audio/3.wav", and "/4.wav" against the host root.
        String m3u = "#EXTM3U\r\n#EXTINF:-1,Station\r\nhttp://h/live\r\n\r\n# comment\r\naudio/3.wav\r\n#EXTINF:4,Four\r\n/4.wav\r\n";
        // Entries are ordered by number, not by text: file1, File2, then File10. The lower-case
        // key is accepted, and Length2=-1 makes Radio live.
        String pls = "[Playlist]\nNumberOfEntries=3\nFile10=ten.wav\nFile2=http://h/live2\nTitle2=Radio\nLength2=-1\nfile1=one.wav\nTitle1=One\n";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Shell");
        // The relay answers in request order, so the expander must fetch the feed, the m3u and the
        // pls in the order given.
        try (Relay relay = new Relay(ok("application/rss+xml", feed), ok("audio/x-mpegurl", m3u), ok("audio/x-scpls", pls))) {
            expander.addTracks(new String[]{H + "feed", H + "l/a.m3u", H + "l/b.pls", "tone3.wav"},
                    new String[]{"F", "M", "P", "Chime"}, new String[4], new String[]{"podcast", "playlist", "playlist", "asset"});
        }
        Playlist list = expander.build();
        // Titles "F", "M" and "P" given for the container entries do not appear; each container is
        // replaced by its entries, and untitled entries take their URI as title.
        assertEquals(asList("FILE One http://h/1.wav", "FILE http://h/2.wav http://h/2.wav", "LIVE Station http://h/live",
                "FILE /l/audio/3.wav /l/audio/3.wav", "FILE Four /4.wav",
                "FILE One /l/one.wav", "LIVE Radio http://h/live2",
                "FILE /l/ten.wav /l/ten.wav", "ASSET Chime tone3.wav"), describe(list));
        assertEquals(asList("First <b>one</b>", "Untitled", "Feed", "http://h/cover.png", "Host", "http://h/site", "Music"),
                asList(list.getItem(0).description, list.getItem(1).description, list.title, list.coverArt, list.author, list.website, list.genre));
    }

    @Test
    public void advanceAndPreviousWrapByRepeatMode() {
        Playlist list = tones();
        // A fresh list has no current track, so advancing selects index 0.
        assertTrue(list.advance(AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // With repeat OFF there is no wrap at either end, and a failed move leaves the index
        // unchanged.
        assertFalse(list.previous());
        list.setCurrentIndex(3);
        assertFalse(list.advance(AdvanceType.MANUAL));
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK: an automatic advance replays the same track, while a manual one at the last
        // index still fails.
        assertTrue(list.advance(AdvanceType.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertFalse(list.advance(AdvanceType.MANUAL));

        // Shuffled, advancing from the current track visits every other track once, in the shown order.
        list.repeatMode = RepeatMode.OFF;
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // played starts with the current track and must equal the whole shown order, so shuffle()
        // puts the current track first. Each automatic advance then follows the shown order until
        // OFF stops at the end.
        list.shuffle();
        List<String> played = new ArrayList<>(asList(list.getCurrentItem().title));
        while (list.advance(AdvanceType.AUTOMATIC)) played.add(list.getCurrentItem().title);
        assertEquals(titles(list), played);
    }

    @Test
    public void savedListLoadsWithItsShuffleOrderAndCurrentTrack() throws IOException {
        Playlist list = tones();
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.coverArt = "http://h/cover.png";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list);
        // Saves the shuffled order, repeat mode, current index and cover art together with a
        // timestamp.
        saver.save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist loaded = loader.getPlaylist(app);
        // The loader reads back the saver's timestamp rather than stamping a new one.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(describe(list), describe(loaded));
        // folder "audio" comes back although the test never sets it.
        assertEquals(asList(2, "id", "Tones", "http://h/cover.png", "audio", RepeatMode.ALL_TRACKS),
                asList(loaded.getCurrentIndex(), loaded.id, loaded.title, loaded.coverArt, loaded.folder, loaded.repeatMode));
        loaded.shuffleMode = ShuffleMode.SEQUENTIAL;
        // Switching the loaded list to SEQUENTIAL shows the base order again, so the load keeps
        // both orders.
        assertEquals(TONES, titles(loaded));
        assertTrue(AudioItem.areSame(list.getCurrentItem(), loaded.getCurrentItem()));
    }

    @Test
    public void sameListSameOrderAndDiffers() {
        Playlist list = tones();
        Playlist copy = tones();
        // The same URI and source pairs in reverse order, under the same id.
        Playlist reversed = new Playlist.PlaylistExpander("id", "Tones").addTracks(new String[]{"d", "c", "b", "a"},
                new String[4], new String[4], new String[]{"live", "file", "asset", "asset"}).build();
        assertTrue(list.isSamePlaylist(copy) && list.hasSameOrder(copy) && !list.differsFrom(copy));
        // isSamePlaylist ignores order, while hasSameOrder and differsFrom follow it.
        assertTrue(list.isSamePlaylist(reversed) && !list.hasSameOrder(reversed) && list.differsFrom(reversed));
        assertTrue(!list.isSamePlaylist(null) && !list.hasSameOrder(null) && list.differsFrom(null));
        copy.id = "other";
        // The id alone decides isSamePlaylist here; hasSameOrder ignores it.
        assertTrue(!list.isSamePlaylist(copy) && list.hasSameOrder(copy));
        // A changed source alone makes the lists differ.
        copy.getItem(2).source = AudioItem.Source.LIVE;
        assertTrue(list.differsFrom(copy));
    }

    // ---- helpers ----

    private ActivityController<? extends Activity> start(Class<? extends Activity> screen, String until) {
        // Cleared before launch so that events holds only this start's broadcasts.
        events.clear();
        ActivityController<? extends Activity> controller = android.launch(screen, null);
        await(until);
        return controller;
    }

    /** Leaves a screen; an expandable screen then saves its list. */
    private void stop(ActivityController<? extends Activity> controller) {
        events.clear();
        // destroy() is needed too, since the save is awaited only after the whole shutdown.
        controller.pause().stop().destroy();
        await("PLAYLIST_SAVED");
    }

    private void await(String event) {
        // Fails after 15 s of pumping, showing the events that did arrive.
        assertTrue("no " + event + " in " + events, android.pumpUntil(() -> events.contains(event), 15000));
    }

    private void cancel() {
        // Only Audio353258's manager is ever cancelled; the explicit component delivers the CANCEL
        // action to its service, and the pump lets it run.
        app.startService(new Intent(Audio353258_PlaylistManager.getActionPrefix() + "action.CANCEL", null, app, Audio353258_PlaylistManager.class));
        android.pump();
    }

    static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A screen with no adapter yet yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static List<String> titles(Playlist list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) titles.add(list.getItem(i).title);
        return titles;
    }

    private static List<String> describe(Playlist list) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) lines.add((list.getItem(i).source + " " + list.getItem(i).title + " " + list.getItemUri(i)).replace(H, "/"));
        return lines;
    }

    /** The row drawn as the current track, -1 for none. */
    private static int currentRow(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds a new holder for each position instead of reading laid-out rows, so rows off
            // screen are checked too.
            PlaylistAdapter.RowHolder row = adapter.createViewHolder(rows, 0);
            adapter.bindViewHolder(row, i);
            if (row.itemView.isActivated()) return i;
        }
        return -1;
    }

    /** Tracks a, b (assets), c (file), d (live), titled like the Tones screen's. */
    private static Playlist tones() {
        // Only titles and sources are given; the third array stays all null.
        return new Playlist.PlaylistExpander("id", "Tones").addTracks(new String[]{"a", "b", "c", "d"}, TONES.toArray(new String[4]),
                new String[4], new String[]{"asset", "asset", "file", "live"}).build();
    }

    private Playlist saved(String file) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        return loader.getPlaylist(app);
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String ok(String type, String body) {
        // Content-Length counts UTF-8 bytes, not chars, so a non-ASCII body still gets the right
        // length.
        return "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nConnection: close\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /**
     * Stands in front of the content host as the app's HTTP proxy for port 8765: it answers the
     * n-th request with the n-th answer (the last one repeats), or never when that is null.
     */
    private static final class Relay implements AutoCloseable {
        private final ProxySelector previous = ProxySelector.getDefault();
        /**
         * Port 0 takes any free port on the loopback interface, with a backlog of 50.
         */
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Drops to zero once the first request's headers have been read.
         */
        final CountDownLatch asked = new CountDownLatch(1);

        Relay(String... answers) throws IOException {
            Thread thread = new Thread(() -> {
                try {
                    for (int n = 0; ; n++) {
                        Socket client = server.accept();
                        InputStream in = client.getInputStream();
                        // Counts consecutive CR or LF bytes and stops at four, the blank line
                        // after the headers; any other byte resets the count.
                        for (int ends = 0, b; ends < 4 && (b = in.read()) != -1; ) ends = b == '\r' || b == '\n' ? ends + 1 : 0;
                        asked.countDown();
                        // Requests past the last answer reuse it, e.g. with one answer every
                        // request gets answers[0].
                        String answer = answers[Math.min(n, answers.length - 1)];
                        // A null answer leaves the connection open and unanswered, so the client
                        // waits until the relay closes.
                        if (answer != null) {
                            client.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                            client.close();
                        }
                    }
                } catch (IOException closed) {
                    // close() ends the relay
                }
            });
            thread.setDaemon(true);
            thread.start();
            SocketAddress address = server.getLocalSocketAddress();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only URLs on the content host's port go through the relay; others keep the
                    // previous selector, or go direct when there was none.
                    return uri.getPort() == ContentHost.DEFAULT_PORT ? asList(new Proxy(Proxy.Type.HTTP, address))
                            : previous != null ? previous.select(uri) : asList(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress failed, IOException e) {
                }
            });
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket makes accept() throw, which ends the relay thread.
            ProxySelector.setDefault(previous);
            server.close();
        }
    }
}
