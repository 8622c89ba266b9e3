/*
 * Launches each screen through AppHost and checks its shell. The tests cover title, rows and
 * control panel, playback on a tap, the toolbar menu, recreation with the modes kept, up
 * navigation and time formatting. setUp gives every media source a 65000 ms duration, which is why
 * a playing track's total shows 1:05. launch waits until the recycler has laid out rows, so row
 * views can be read at once. Each screen is paused, stopped and destroyed before the next is
 * launched.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three screens' shell, launched from their manifest entries through AppHost — title,
 * rows, control panel, a tap on a row, the options menu, recreation — and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class ScreenShellTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class);
    /**
     * Parallel to SCREENS by index: TITLES[s] is the title of SCREENS.get(s).
     */
    private static final int[] TITLES = {R.string.Audio353246_activity_title, R.string.Audio353258_activity_title, R.string.Audio353266_activity_title};

    private ContentHost host;
    private AppHost appHost;

    @Before
    public void setUp() throws Exception {
        host = AppHost.startContentHost();
        // Every source gets duration 65000 ms and preparation delay 0, so playback can start
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        appHost = new AppHost();
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** Launches a screen from its manifest entry and waits until its rows are shown. */
    private ActivityController<? extends Activity> launch(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = appHost.launch(screen, null);
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Pumps up to 15000 ms, and the failure message names the screen that showed no rows.
        assertTrue(screen.getSimpleName() + " shows no rows", appHost.pumpUntil(() -> rows.getAdapter() != null
                && rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0, 15000));
        return controller;
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView title(Activity activity, int position) {
        return row(activity, position).findViewById(R.id.title);
    }

    private static List<Integer> visibleIds(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items are counted, so a hidden entry such as refresh on Audio353246 is
            // left out.
            if (menu.getItem(i).isVisible()) ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also needs every ancestor to be visible, so a view inside a hidden panel counts
        // as not shown.
        return view != null && view.isShown();
    }

    @Test
    public void eachLauncherScreenOpensWithTitleRowsAndControlPanel() throws Exception {
        // The launcher entries must be exactly these three screens, in this order.
        assertEquals(SCREENS, appHost.launcherActivities());
        for (int s = 0; s < SCREENS.size(); s++) {
            ActivityController<? extends Activity> controller = launch(SCREENS.get(s));
            Activity activity = controller.get();
            assertEquals(activity.getString(TITLES[s]), toolbar(activity).getTitle().toString());
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                assertFalse(adapter.getItem(i).title.isEmpty());
                assertEquals(adapter.getItem(i).title, title(activity, i).getText().toString());
            }
            for (int id : new int[]{R.id.music_controls, R.id.track_title, R.id.seekbar, R.id.prev, R.id.play, R.id.next,
                    R.id.indicator_shuffle, R.id.indicator_repeat}) {
                assertTrue(activity.getResources().getResourceEntryName(id), visible(activity, id));
            }
            // Before anything plays, pause is hidden and the track title reads no_track.
            assertFalse(visible(activity, R.id.pause));
            assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tapOnRowPlaysThatTrackAndMarksItsRow() {
        // One AudioService instance is taken once and checked across all screens.
        AudioService service = appHost.service(AudioService.class);
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Activity activity = controller.get();
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            row(activity, 1).performClick();
            assertTrue(screen.getSimpleName(), appHost.pumpUntil(() -> service.isPlaying()
                    && AudioItem.areSame(adapter.getItem(1), service.getCurrentItem()), 5000));
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            // Only the current row is bold and activated; row 0 must be neither.
            assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), title(activity, 1).getTypeface());
            assertTrue(row(activity, 1).isActivated());
            assertNotEquals(Typeface.defaultFromStyle(Typeface.BOLD), title(activity, 0).getTypeface());
            assertFalse(row(activity, 0).isActivated());
            assertTrue(visible(activity, R.id.pause));
            assertEquals(adapter.getItem(1).title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
            // 65000 ms is 1 minute 5 seconds, shown as 1:05.
            assertEquals("1:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void optionsMenuShowsItsItems() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = launch(screen);
            Toolbar toolbar = toolbar(controller.get());
            Menu menu = toolbar.getMenu();
            // Only the expandable playlists (the podcast feed and the .m3u list) can be refreshed.
            List<Integer> expected = screen == Audio353246.class
                    ? Arrays.asList(R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode)
                    : Arrays.asList(R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode);
            assertEquals(screen.getSimpleName(), expected, visibleIds(menu));
            assertEquals(Arrays.asList(R.id.shuffle_mode_on, R.id.shuffle_mode_off), visibleIds(menu.findItem(R.id.shuffle_mode).getSubMenu()));
            assertEquals(Arrays.asList(R.id.repeat_mode_off, R.id.repeat_mode_all, R.id.repeat_mode_single),
                    visibleIds(menu.findItem(R.id.repeat_mode).getSubMenu()));
            // Share must show as an action on the toolbar itself, not only inside the overflow.
            assertTrue(toolbar.findViewById(R.id.share).isShown());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void recreatedScreenKeepsTitleAndShuffleAndRepeatIndicators() {
        for (int s = 0; s < SCREENS.size(); s++) {
            // The modes are app-wide preferences; each screen starts from shuffle and repeat off.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.ralvitro.ardila.AudioActivity", 0).edit().clear().commit();
            // Starting in portrait makes the later switch to landscape a real configuration
            // change.
            RuntimeEnvironment.setQualifiers("+port");
            ActivityController<? extends Activity> controller = launch(SCREENS.get(s));
            Activity activity = controller.get();
            ImageView play = activity.findViewById(R.id.play);
            // With shuffle off, the shuffle indicator's filter differs from the play button's.
            assertNotEquals(play.getColorFilter(), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            Menu menu = toolbar(activity).getMenu();
            // performIdentifierAction runs the same handler as tapping the menu item.
            menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
            menu.performIdentifierAction(R.id.repeat_mode_all, 0);

            RuntimeEnvironment.setQualifiers("+land");
            // Robolectric recreates the screen but leaves its new window unattached; the system shows it.
            controller.configurationChange().visible();
            // Lets the recreated screen finish its posted work before its views are read.
            appHost.pump();
            assertNotEquals(activity, controller.get());
            activity = controller.get();
            // The play button's filter is the active color that the indicators must match.
            PorterDuffColorFilter active = (PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
            assertEquals(activity.getString(TITLES[s]), toolbar(activity).getTitle().toString());
            ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            assertEquals(active, shuffle.getColorFilter());
            assertEquals(active, repeat.getColorFilter());
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertTrue(toolbar(activity).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(toolbar(activity).getMenu().findItem(R.id.repeat_mode_all).isChecked());
            controller.pause().stop().destroy();
        }
    }

    /** A Tones screen whose parents are a class that is no activity, then the Podcast screen. */
    public static class ChildScreen extends Audio353246 {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[]{AudioService.class.getName(), Audio353258.class.getName()};
        }
    }

    @Test
    public void upNavigationLeadsToTheFirstParentThatIsAnActivityOfTheApp() {
        // The launcher screens name no parent (activity_000_classes is empty): no up button.
        assertNull(toolbar(launch(Audio353246.class).get()).getNavigationIcon());

        Activity child = launch(ChildScreen.class).get();
        Toolbar toolbar = toolbar(child);
        assertNotNull(toolbar.getNavigationIcon());
        // The up button is found by comparing drawables, since Toolbar exposes only the navigation
        // icon, not its view.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ImageView && ((ImageView) view).getDrawable() == toolbar.getNavigationIcon()) view.performClick();
        }
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio353258.class.getName(), up.getComponent().getClassName());
        // Up uses CLEAR_TOP and finishes the child, so the parent comes back to the front in place
        // of a new copy on the stack.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromOneHourOn() {
        // 999 ms rounds down to 0:00 and 3599999 to 59:59. From 3600000 the hour shows, and
        // 3725000 is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }
}
