/*
 * Drives AudioService end to end through its screens under Robolectric. Each test opens activities
 * through AppHost, taps buttons, rows, toolbar menu items or the seek bar, then moves the main
 * looper's clock so ShadowMediaPlayer prepares, plays and completes tracks. setUp gives every
 * source the lists name a four-second media info, records each player shadow as it is made, and
 * listens for the service's error broadcast and the podcast manager's loaded broadcast. Every
 * action helper pumps AppHost afterwards, so service work and view updates have run before
 * anything is checked. tearDown takes down whatever screens are still alive.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven from the screens' buttons, menus, rows and seek bar. ShadowMediaPlayer
 * stands for the media player: every source the screens name has media info, and the main looper's
 * clock plays the tracks to their end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class AudioServiceTest {
    /**
     * Base of every remote source; setUp gives media info to HOST + "live" and to seven HOST +
     * "audio/<name>.wav" files, so the lists' remote rows can be prepared.
     */
    private static final String HOST = "http://localhost:8765/";
    /**
     * Source of the tones screen's row at adapter position 2, the one that Next reaches twice from
     * Morning Tone. Two tests replace its registration, one with a failure and one with a 500 ms
     * preparation.
     */
    private static final String REMOTE_E = HOST + "audio/tone-330.wav";
    /**
     * Action of the service's error broadcast; its message travels in the ERROR_MESSAGE extra that
     * the receiver records.
     */
    private static final String ERROR = "com.ralvitro.ardila.broadcast.ERROR";
    /**
     * Action the podcast screen's playlist manager broadcasts once its list is loaded; the
     * download test waits for it.
     */
    private static final String PODCAST_LOADED = "com.ralvitro.ardila.Audio353258.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Every source plays for four seconds. */
    private static final int LENGTH = 4000;

    /**
     * Started anew for every test and stopped in tearDown; it stays null if starting it throws,
     * which tearDown checks.
     */
    private ContentHost host;
    /**
     * Launches screens, pumps pending work and hands out the running AudioService for the helpers
     * below.
     */
    private AppHost android;
    /**
     * Shadows of every MediaPlayer made during the test, in creation order. A count taken before
     * an action and compared after it tells whether the service reused its player or made another;
     * the last entry belongs to the newest track.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Controllers of every screen open() launched, kept so tearDown can take down those a test
     * left alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** ERROR messages of the service and PLAYLIST_LOADED of the podcast's manager, in turn. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two registered actions arrive, so anything that is not ERROR is recorded as
            // the marker LOADED; an error sent without the extra adds null.
            heard.add(ERROR.equals(intent.getAction()) ? intent.getStringExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE") : "LOADED");
        }
    };

    @Before
    public void setUp() throws IOException {
        host = AppHost.startContentHost();
        android = new AppHost();
        // Asset tracks reach the player as a descriptor into the package; it is named by the asset it reads.
        DataSource.setFileDescriptorTransform(AudioServiceTest::assetAt);
        // The three asset names are the ones assetAt gives to package descriptors, so their info
        // is found when a track is opened from the package. HOST + live is the stream that the
        // playlists screen's fifth row plays.
        List<String> sources = new ArrayList<>(Arrays.asList("asset:audio/tone1.ogg", "asset:audio/tone2.ogg", "asset:audio/tone3.wav", HOST + "live"));
        // The remote files the lists name: four tones and three episodes.
        for (String name : "tone-330 tone-523 tone-392 tone-659 episode1 episode2 episode3".split(" ")) sources.add(HOST + "audio/" + name + ".wav");
        // MediaInfo(LENGTH, 0) means each source lasts 4000 ms and prepares with no delay, so a
        // tapped row plays as soon as the looper is pumped.
        for (String source : sources) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(LENGTH, 0));
        // Appends the shadow of each new player as it is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(ERROR);
        filter.addAction(PODCAST_LOADED);
        // A filter with no category matches only intents that carry none; adding DEFAULT also lets
        // broadcasts sent with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the screens and the receiver leave it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Some tests destroy screens themselves; those are skipped so each controller goes through
        // pause, stop and destroy once.
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        // Runs the work left behind by the destroyed screens before the host goes away.
        android.pump();
        if (host != null) host.stop();
    }

    @Test
    public void playAndPauseFromTheButtons() {
        // The three screens run the same checks in turn against one service. Every pass after the
        // first opens its screen while the service is paused on the previous screen's track.
        for (Class<? extends Activity> type : Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class)) {
            Activity screen = open(type, null);
            SeekBar bar = screen.findViewById(R.id.seekbar);
            // With a fresh list shown, Play starts the first row. The title is read from row 0
            // because each screen names its own tracks.
            press(screen, R.id.play);
            String title = rowTitle(screen, 0);
            assertEquals(type.getSimpleName(), title, text(screen, R.id.track_title));
            assertTrue(service().isPlaying() && shown(screen, R.id.pause) && !shown(screen, R.id.play));
            // The bar spans the whole track in milliseconds: max 4000, shown as 0:04 in minutes
            // and seconds.
            assertTrue(bar.isEnabled() && bar.getMax() == LENGTH);
            assertEquals("0:04", text(screen, R.id.time_total));
            // While playing, the service is in the foreground and its notification's text is the
            // track title.
            assertEquals(title, shadowOf(shadowOf(service()).getLastForegroundNotification()).getContentText());

            // After 1500 ms the clock shows whole seconds, 0:01, and the bar has passed 1000.
            playFor(1500);
            assertEquals("0:01", text(screen, R.id.time_current));
            assertTrue(bar.getProgress() >= 1000);
            press(screen, R.id.pause);
            assertTrue(service().isPaused() && shown(screen, R.id.play) && !shown(screen, R.id.pause));
            assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
            // Pausing takes the service out of the foreground.
            assertTrue(shadowOf(service()).isForegroundStopped());
            // Player count and position are taken at pause; 2000 ms more on the clock must leave
            // the position unchanged.
            int made = players.size();
            int held = service().getPosition();
            playFor(2000);
            assertEquals(held, service().getPosition());

            // Play on a paused track starts the same player again: no new player is made, and its
            // shadow goes from PAUSED back to STARTED.
            press(screen, R.id.play);
            assertEquals("the paused track resumes", made, players.size());
            assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
            assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
            assertEquals(title, text(screen, R.id.track_title));
            press(screen, R.id.pause);

            // Left while paused, the screen's time stops blinking.
            screens.get(screens.size() - 1).pause().stop().destroy();
            // Sampled three times, 500 ms apart, over 1500 ms of clock; the assertion message
            // names the screen under test.
            for (int tick = 0; tick < 3; tick++) {
                playFor(500);
                assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            }
        }
    }

    @Test
    public void aScreenBackInFrontShowsWhatTheServicePlayedMeanwhile() {
        for (Class<? extends Activity> type : Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class)) {
            Activity screen = open(type, null);
            ActivityController<? extends Activity> controller = screens.get(screens.size() - 1);
            // Adapter position of the list's last row. The test starts one row before it, so the
            // service has to move on by itself.
            int last = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
            row(screen, last - 1);
            // Stopped but not destroyed, so the screen comes back through restart and resume
            // below.
            controller.pause().stop();
            // 5500 ms in all: the second-to-last track ends at 4000, and the last one starts and
            // plays 1500, which the returned screen must show as 0:01 with that track's title.
            playFor(LENGTH + 1500);
            controller.restart().resume();
            android.pump();
            assertEquals(type.getSimpleName(), rowTitle(screen, last), text(screen, R.id.track_title));
            assertEquals("0:01", text(screen, R.id.time_current));
            assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

            controller.pause().stop();
            // The last track was 1500 ms in, so it ends 2500 ms into this wait. With no repeat
            // mode chosen, playing stops, and the screen comes back empty at 0:00 with Play shown.
            playFor(LENGTH);
            controller.restart().resume();
            android.pump();
            assertEquals(type.getSimpleName(), "", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
            // Destroyed here so that the next pass's screen is the only one open; tearDown skips
            // it.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void stopFromTheOptionsMenu() {
        Activity screen = open(Audio353266.class, null);
        row(screen, 1);
        playFor(1500);
        assertEquals("Remote Tone C", text(screen, R.id.track_title));
        // Stop releases the player, so its shadow reaches END, and the screen clears title, time
        // and bar.
        menu(screen, R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void previousAndNextFromTheButtons() {
        Activity screen = open(Audio353246.class, null);
        row(screen, 0);
        playFor(1500);
        // Next from Morning Tone, 1500 ms in, starts Evening Tone at 0:00. A second Next reaches
        // Remote Tone E, and two Prev presses walk back to the first row, still playing.
        press(screen, R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        press(screen, R.id.next);
        assertEquals("Remote Tone E", text(screen, R.id.track_title));
        press(screen, R.id.prev);
        press(screen, R.id.prev);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void seekFromTheSeekBar() {
        Activity screen = open(Audio353258.class, null);
        row(screen, 3);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag would, asking for 2500
        // ms into the podcast's fourth row.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        android.pump();
        // The upper bound leaves room for clock the pump lets pass. 2500 ms reads 0:02, and 1000
        // ms later 3500 reads 0:03, with the bar at 3400 or more.
        assertTrue(service().getPosition() >= 2500 && service().getPosition() < 2600);
        assertEquals("0:02", text(screen, R.id.time_current));
        playFor(1000);
        assertTrue(bar.getProgress() >= 3400);
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void repeatModesFromTheMenu() {
        Activity screen = open(Audio353246.class, null);
        // ONE_TRACK is chosen before the tap. At 4100 ms the track has ended, and exactly one more
        // player was made to replay the same title.
        menu(screen, R.id.repeat_mode_single);
        row(screen, 0);
        int made = players.size();
        playFor(LENGTH + 100);
        assertEquals("ONE_TRACK plays the track again", made + 1, players.size());
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());

        // Row 3 is the tones list's last row. With ALL_TRACKS its end goes on to Morning Tone;
        // with OFF it stops the service and clears the screen.
        menu(screen, R.id.repeat_mode_all);
        row(screen, 3);
        playFor(LENGTH + 100);
        assertEquals("ALL_TRACKS wraps to the first", "Morning Tone", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());

        menu(screen, R.id.repeat_mode_off);
        row(screen, 3);
        playFor(LENGTH + 100);
        assertTrue("OFF stops after the last", service().isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void assetTracksPlayFromTheAppsAssetsOthersFromTheirUrl() {
        Activity screen = open(Audio353266.class, null);
        row(screen, 0);
        // The first row is an asset: its player gets the package descriptor, which assetAt names
        // asset:audio/tone3.wav. Remote rows get their URL as it stands.
        assertEquals(DataSource.toDataSource("asset:audio/tone3.wav"), player().getDataSource());
        assertEquals("Short Chime", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
        row(screen, 1);
        assertEquals(DataSource.toDataSource(HOST + "audio/tone-523.wav"), player().getDataSource());
        assertEquals("0:04", text(screen, R.id.time_total));
        row(screen, 4);
        // The fifth row is the live stream: the service reports streaming, and the screen shows
        // 0:00 as its length even though its media info gives 4000 ms.
        assertEquals(DataSource.toDataSource(HOST + "live"), player().getDataSource());
        assertTrue(service().isPlaying() && service().isStreaming());
        assertEquals("a live stream has no length", "0:00", text(screen, R.id.time_total));
    }

    @Test
    public void aBrokenSourceShowsItsErrorAsTheTitle() {
        // setDataSource on REMOTE_E throws this IOException, whose message becomes both the single
        // error broadcast and the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_E), new IOException("Connection refused"));
        Activity screen = open(Audio353246.class, null);
        row(screen, 2);
        assertEquals(Arrays.asList("Connection refused"), heard);
        assertEquals("Connection refused", text(screen, R.id.track_title));
        assertTrue(service().isStopped() && shown(screen, R.id.play));

        row(screen, 1);
        // A player error after the second row was tapped: the next broadcast begins with the
        // track's title, the screen shows it as the title, and the service stops.
        player().invokeErrorListener(1, -1004);
        android.pump();
        assertEquals(2, heard.size());
        assertTrue(heard.get(1).startsWith("Evening Tone"));
        assertEquals(heard.get(1), text(screen, R.id.track_title));
        assertTrue(service().isStopped() && shown(screen, R.id.play));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // The podcast's list arrives after the service has connected; the tones' list is there before.
        Activity podcast = open(Audio353258.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Episode 1: The Root", text(podcast, R.id.track_title));
        assertTrue(service().isPlaying() && shown(podcast, R.id.pause));
        screens.get(0).pause().stop().destroy();

        // Value 1 picks the tones list's second row, Evening Tone, as a tap on row 1 would.
        Activity tones = open(Audio353246.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Evening Tone", text(tones, R.id.track_title));
        assertTrue(service().isPlaying() && shown(tones, R.id.pause));
    }

    @Test
    public void thePlaylistsScreenAutoPlaysOnAFreshLaunchButNeverInterruptsItsList() {
        // This screen's list arrives after the service connects, so its own guard decides.
        Activity first = open(Audio353266.class, new Intent().putExtra("AutoPlayTrack", 1));
        String title = rowTitle(first, 1);
        assertEquals(title, text(first, R.id.track_title));
        assertTrue(service().isPlaying());
        screens.get(0).pause().stop().destroy();

        // Reopened while the first track plays, the screen must not start row 2. One player in the
        // whole test, and row 1's title still shown, prove nothing was interrupted.
        Activity again = open(Audio353266.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying() && players.size() == 1);
        assertEquals(title, text(again, R.id.track_title));
    }

    @Test
    public void afterAShuffleModeChangeTheRowsShowTheOrderThatTapsAndNextPlay() {
        // Turned on with the indicator (reshuffled from the menu until the order moves), then off.
        // PlaylistTest.titles reads the adapter: the order that a tap and Next count in.
        for (Class<? extends Activity> type : Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class)) {
            Activity screen = open(type, null);
            // The order as first laid out, before shuffle is turned on.
            List<String> built = shownTitles(screen);
            press(screen, R.id.indicator_shuffle);
            // A reshuffle may give back the same order, so shuffle is asked for again, at most 20
            // times, until the rows move.
            for (int i = 0; i < 20 && PlaylistTest.titles(screen).equals(built); i++) menu(screen, R.id.shuffle_mode_on);
            // The first pass checks the shuffled order; the second turns shuffle off and expects
            // the built order back.
            for (boolean shuffled : new boolean[] {true, false}) {
                if (!shuffled) {
                    press(screen, R.id.indicator_shuffle);
                    // The playing track's row is found by its title in the shown order and must be
                    // the activated one.
                    int current = shownTitles(screen).indexOf(text(screen, R.id.track_title));
                    assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(current).itemView.isActivated());
                }
                assertEquals(type.getSimpleName(), PlaylistTest.titles(screen), shownTitles(screen));
                // Shuffled rows differ from the built order; unshuffled rows equal it.
                assertTrue(shuffled != built.equals(shownTitles(screen)));
                // In each order, a tapped row plays and Next plays the row below it, so the rows
                // and the playing order agree.
                for (int position : new int[] {1, 0}) {
                    row(screen, position);
                    assertEquals(rowTitle(screen, position), text(screen, R.id.track_title));
                    press(screen, R.id.next);
                    assertEquals(rowTitle(screen, position + 1), text(screen, R.id.track_title));
                }
            }
            screens.get(screens.size() - 1).pause().stop().destroy();
        }
    }

    @Test
    public void aFinishedDownloadLoadsItsPlaylistAndPlaysIt() {
        // The downloaded copy's file is known only once it is downloaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
        // Plays the tones list's first track, so the service's playlist is the tones screen's.
        row(open(Audio353246.class, null), 0);
        // The podcast screen leaves the service with the list it plays.
        Activity podcast = open(Audio353258.class, null);
        assertEquals(Audio353246.class.getName(), service().getPlaylist().id);
        // Builds the context menu of the podcast's second row and picks the item in group 11.
        ContextMenuBuilder menu = new ContextMenuBuilder(podcast);
        ((RecyclerView) podcast.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        MenuItem download = null;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 11) download = menu.getItem(i);
        assertTrue(podcast.onContextItemSelected(download));

        // Pumps until the LOADED broadcast has come, a track plays and the service has taken the
        // podcast's list, failing once the limit of 10000 is reached.
        assertTrue(android.pumpUntil(() -> heard.contains("LOADED") && service().isPlaying()
                && Audio353258.class.getName().equals(service().getPlaylist().id), 10000));
        // The cache map in audio_cache.dat maps the episode's URL to its local copy; the player
        // must read that file, not the URL.
        String copy = AudioCacheService.getCacheMap("audio_cache.dat").getPath(HOST + "audio/episode2.wav");
        assertEquals(DataSource.toDataSource(copy), player().getDataSource());
        assertEquals("Episode 2: The Third", text(podcast, R.id.track_title));
    }

    @Test
    public void stateTestsFollowEveryState() {
        // Replaces setUp's entry for REMOTE_E with a 500 ms preparation, so row 2 stays in
        // Preparing until the clock moves.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_E), new MediaInfo(LENGTH, 500));
        Activity screen = open(Audio353246.class, null);
        assertTrue(service().isStopped() && !service().isActive());

        row(screen, 2);
        assertEquals(AudioService.PlaybackState.Preparing, service().getState());
        // Active covers Preparing and Playing; Paused and Stopped are not active. Position and
        // duration read -1 whenever they are unknown.
        assertTrue(service().isActive() && !service().isStopped() && !service().isPlaying());
        assertTrue("unknown while preparing", service().getPosition() == -1 && service().getDuration() == -1);
        assertEquals("0:00", text(screen, R.id.time_total));

        playFor(500);
        assertTrue(service().isActive() && service().isPlaying() && !service().isStopped());
        assertEquals(LENGTH, service().getDuration());
        press(screen, R.id.pause);
        assertTrue(service().isPaused() && !service().isActive() && !service().isStopped());
        menu(screen, R.id.stop);
        assertTrue(service().isStopped() && !service().isActive() && !service().hasTrack());
        assertTrue(service().getPosition() == -1 && service().getDuration() == -1);
    }

    @Test
    public void reloadedListsKeepTheCurrentTrack() {
        Activity screen = open(Audio353246.class, null);
        Playlist held = service().getPlaylist();
        // Nothing current: another instance of the list is not taken.
        AudioService.onPlaylistExpanded(tones(0));
        android.pump();
        assertSame(held, service().getPlaylist());

        row(screen, 1);
        int made = players.size();
        // The reversed list replaces the held one and keeps Evening Tone, the playing track, as
        // current; the player count shows the track was not restarted.
        Playlist reloaded = tones(-1);
        AudioService.onPlaylistLoaded(reloaded);
        android.pump();
        assertSame(reloaded, service().getPlaylist());
        assertEquals("Evening Tone", reloaded.getCurrentItem().title);
        assertEquals("playing goes on", made, players.size());
        assertTrue(service().isPlaying());

        // Taken in turn. Next after Evening Tone follows the newest list's order and reaches
        // Remote Tone E, where the reversed list would have gone to Morning Tone.
        Playlist expanded = tones(1);
        AudioService.onPlaylistExpanded(expanded);
        android.pump();
        assertSame(expanded, service().getPlaylist());
        assertEquals("Evening Tone", expanded.getCurrentItem().title);
        press(screen, R.id.next);
        assertEquals("Remote Tone E", service().getNowPlayingText());
    }

    /** Another instance of the tones screen's list: empty (0), in order (1) or reversed (-1). */
    private static Playlist tones(int order) {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = Audio353246.class.getName();
        // The empty case carries only the tones screen's id.
        if (order == 0) return expander.build();
        List<String[]> arrays = new ArrayList<>();
        // All four arrays are reversed alike, so each file keeps its title, description and type.
        for (int id : new int[] {R.array.Audio353246_track_files, R.array.Audio353246_track_titles,
                R.array.Audio353246_track_descriptions, R.array.Audio353246_track_types}) {
            List<String> items = Arrays.asList(app.getResources().getStringArray(id));
            if (order < 0) Collections.reverse(items);
            arrays.add(items.toArray(new String[0]));
        }
        return expander.addTracks(arrays.get(0), arrays.get(1), arrays.get(2), arrays.get(3)).build();
    }

    private Activity open(Class<? extends Activity> type, Intent extras) {
        ActivityController<? extends Activity> controller = android.launch(type, extras);
        screens.add(controller);
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Waits, up to 15000, until more than one row is laid out and the service has a playlist.
        // Tests then reach rows by adapter position, which needs their views bound.
        assertTrue(android.pumpUntil(() -> rows.getChildCount() > 1 && service().getPlaylist() != null, 15000));
        return controller.get();
    }

    private void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Pumped after each click so the service's answer and the screen's update have run before
        // the caller asserts.
        android.pump();
    }

    private void row(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        android.pump();
    }

    private void menu(Activity screen, int id) {
        // performIdentifierAction returns false when no item with that id handles it, which fails
        // the test here.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        android.pump();
    }

    /** Lets the tracks play on for a while. */
    private void playFor(long millis) {
        // Moves the main looper's clock forward and runs what falls due, then pumps so the service
        // and screens act on what happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        android.pump();
    }

    private AudioService service() {
        return android.service(AudioService.class);
    }

    private ShadowMediaPlayer player() {
        // The most recently created player, the one behind the newest track; it throws if no
        // player was made.
        return players.get(players.size() - 1);
    }

    private static String rowTitle(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so asking
        // for an off-screen position fails here.
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    private static List<String> shownTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Treats child i as adapter position i, which holds while the list is scrolled to its top.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount(); i++) titles.add(rowTitle(screen, i));
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        // INVISIBLE and GONE both count as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Names a descriptor "asset:<path>" after the asset whose bytes it holds at offset. */
    private static String assetAt(FileDescriptor fd, long offset) {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try {
            // Compares the descriptor's bytes at offset with each asset under audio/ in turn and
            // names the first that matches, so setUp's asset: keys find their media info.
            for (String name : assets.list("audio")) {
                try (InputStream in = assets.open("audio/" + name)) {
                    // The asset's available size sets how many bytes are read from the descriptor;
                    // the positional read leaves the descriptor's own position alone.
                    ByteBuffer bytes = ByteBuffer.allocate(in.available());
                    new FileInputStream(fd).getChannel().read(bytes, offset);
                    if (Arrays.equals(in.readAllBytes(), bytes.array())) return "asset:audio/" + name;
                }
            }
        } catch (IOException e) {
            // A failure becomes the name itself, which is no key that setUp registered.
            return e.toString();
        }
        // No asset matched, so the descriptor gets a name that setUp registers no info for.
        return "descriptor";
    }
}
