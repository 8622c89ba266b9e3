/*
 * Drives the ringtone feature end to end. Each test opens a screen through AppHost, long-presses a
 * row and clicks the context-menu entry of a group. It answers any permission dialog, then hands
 * the SetRingtoneService intent the screen started to the service and waits for its local
 * broadcast. The field result holds the latest broadcast, and choose and assertError reset it, so
 * each assertion reads only the answer to the current request. MediaStandIn, registered under
 * MediaStore.AUTHORITY, keeps every inserted row, which lets assertSoundSet follow a type's
 * default sound URI back to the copied file and its type flags. setUp starts a content host that
 * tearDown must stop.
 */
package com.ralvitro.ardila;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track becomes the ringtone, notification sound or alarm sound from each screen's
 * context menu (groups 1, 2 and 3), through the permission steps, SetRingtoneService and the media
 * store (a stand-in provider for the "media" authority).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class RingtoneTest {
    /**
     * The only runtime permission the screens ask for before a sound is set; grant() sets or
     * clears it on the shadow application.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Ends in a dot because actions and extras are built by appending a name, e.g. SERVICE +
     * "ERROR" is the error action.
     */
    private static final String SERVICE = "com.ralvitro.ardila.SetRingtoneService.";
    /**
     * remote() reads these tracks' bytes to compare with the copy. The tests expect REMOTE_E
     * behind row 2 of Audio353246 and REMOTE_C behind row 3 of Audio353258.
     */
    private static final String REMOTE_E = "http://localhost:8765/audio/tone-330.wav";
    private static final String REMOTE_C = "http://localhost:8765/audio/tone-523.wav";
    /**
     * Loops that must hold on every screen run over this list in this order.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio353246.class, Audio353258.class, Audio353266.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentHost host;
    private AppHost system;
    private MediaStandIn media;
    /**
     * Last intent caught by the receiver; null means no answer yet, which deliver polls for.
     */
    private Intent result;

    @Before
    public void setUp() throws IOException {
        // Started before any screen launches and stopped in tearDown, even when a test fails.
        host = AppHost.startContentHost();
        system = new AppHost();
        // The service's MediaStore inserts and deletes reach this provider's in-memory map, so
        // tests can read the rows back.
        media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        // Mounted storage is the default; withoutExternalStorageNothingIsSet overrides it to
        // removed for its own run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both grants hold by default, so only tests that revoke one see the explanation or
        // rationale dialogs.
        grant(true, true);
        // One receiver catches both outcomes, success and error, and stores whichever arrives
        // last.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent;
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    // ---- from each screen's context menu ----

    @Test
    public void withBothGrantsTheSoundIsSet() throws IOException {
        // choose must come before assertSoundSet, because assertSoundSet delivers the service
        // intent that this choose just started. Row 0, group 1 on Audio353246 gives the ringtone
        // from the asset tone1.ogg.
        choose(open(Audio353246.class), 0, 1);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, asset("audio/tone1.ogg"));
        choose(open(Audio353258.class), 3, 2);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, remote(REMOTE_C));
        choose(open(Audio353266.class), 0, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM, asset("audio/tone3.wav"));
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst() throws IOException {
        writeSettingsThenSet(Audio353246.class, 1, 3, RingtoneManager.TYPE_ALARM, asset("audio/tone2.ogg"));
        writeSettingsThenSet(Audio353258.class, 3, 1, RingtoneManager.TYPE_RINGTONE, remote(REMOTE_C));
        writeSettingsThenSet(Audio353266.class, 0, 2, RingtoneManager.TYPE_NOTIFICATION, asset("audio/tone3.wav"));
    }

    /**
     * Revokes only WRITE_SETTINGS and picks the entry. It accepts the explanation and checks that
     * the system screen for this package was started with request 50 and that no service was
     * started yet. It then grants and returns RESULT_CANCELED, and expects the sound to be set
     * anyway. So the screen goes on once the permission holds, not by the result code.
     */
    private void writeSettingsThenSet(Class<? extends Activity> screen, int row, int group, int type, byte[] source)
            throws IOException {
        grant(false, true);
        Activity activity = open(screen);
        choose(activity, row, group);
        press(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = settingsScreen(activity);
        assertEquals(Uri.parse("package:com.ralvitro.ardila"), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        // ringtoneRequest drains the started-service queue, so the later call in assertSoundSet
        // sees only services started after this point.
        assertNull(ringtoneRequest());
        writeSettings(true);
        // receiveResult routes the return to the screen's onActivityResult with the request code
        // it started the settings screen with.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertSoundSet(type, source);
    }

    @Test
    public void withoutStorageTheRationaleAndRequestComeFirst() throws IOException {
        storageThenSet(Audio353246.class, 2, 2, RingtoneManager.TYPE_NOTIFICATION, remote(REMOTE_E));
        storageThenSet(Audio353258.class, 3, 3, RingtoneManager.TYPE_ALARM, remote(REMOTE_C));
        storageThenSet(Audio353266.class, 0, 1, RingtoneManager.TYPE_RINGTONE, asset("audio/tone3.wav"));
    }

    /**
     * With the rationale enabled, the screen first shows an explanation, then asks for storage
     * with the menu group as request code. For example, group 3 gives request 3, and that code is
     * how the screen knows which type to set once the grant comes back.
     */
    private void storageThenSet(Class<? extends Activity> screen, int row, int group, int type, byte[] source)
            throws IOException {
        grant(true, false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = open(screen);
        choose(activity, row, group);
        press(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(group, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertNull(ringtoneRequest());
        // The permission is granted on the shadow before the callback, so any check made during
        // onRequestPermissionsResult sees it held.
        grant(true, true);
        activity.onRequestPermissionsResult(group, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundSet(type, source);
    }

    /**
     * One activity per screen goes through three declines in turn. After each one, a later return
     * from settings with the permission now held must start no service, which shows the pending
     * request was dropped rather than kept.
     */
    @Test
    public void decliningClearsThePendingRequest() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // Declining the explanation: no system screen, and a later return from it sets nothing.
            grant(false, true);
            choose(activity, 0, 2);
            press(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(settingsScreen(activity));
            writeSettings(true);
            returnFromSettings(activity);
            assertNull(ringtoneRequest());
            // Declining the rationale: no permission request, and a later return sets nothing.
            grant(true, false);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(activity, 0, 3);
            press(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(activity).getLastRequestedPermission());
            grant(true, true);
            returnFromSettings(activity);
            assertNull(ringtoneRequest());
            // Denying the permission: nothing set, and a later return from settings sets nothing.
            grant(true, false);
            // Without a rationale the screen requests storage straight away, with no dialog in
            // between, so the request can be read at once.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            choose(activity, 0, 3);
            assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
            grant(true, true);
            returnFromSettings(activity);
            assertNull(ringtoneRequest());
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        // Row 3 of Audio353246 and row 4 of Audio353266 are expected to be live streams, which the
        // screens refuse with a toast naming the type.
        refused(open(Audio353246.class), 3, 2, R.string.unable_to_set_live_stream, R.string.notification_sound);
        refused(open(Audio353266.class), 4, 3, R.string.unable_to_set_live_stream, R.string.alarm_sound);
    }

    @Test
    public void withoutExternalStorageNothingIsSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        refused(open(Audio353246.class), 0, 1, R.string.unable_to_set_no_external_storage, R.string.ringtone);
        refused(open(Audio353258.class), 3, 2, R.string.unable_to_set_no_external_storage, R.string.notification_sound);
        refused(open(Audio353266.class), 0, 3, R.string.unable_to_set_no_external_storage, R.string.alarm_sound);
    }

    /**
     * The message resource takes the type name as its format argument, e.g.
     * unable_to_set_live_stream filled with notification_sound, and no service may be started.
     */
    private void refused(Activity activity, int row, int group, int message, int typeName) {
        choose(activity, row, group);
        assertEquals(activity.getString(message, activity.getString(typeName)), ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
    }

    /**
     * The menu is built again on each long-press, so changing the phone type between presses
     * changes its entries. With PHONE_TYPE_NONE, group 1 (ringtone) is left out while groups 2 and
     * 3 stay.
     */
    @Test
    public void theRingtoneEntryNeedsTelephony() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
            telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertTrue(menuGroups(activity, 0).containsAll(Arrays.asList(1, 2, 3)));
            telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            List<Integer> groups = menuGroups(activity, 0);
            assertFalse(groups.contains(1));
            assertTrue(groups.containsAll(Arrays.asList(2, 3)));
        }
    }

    // ---- rules of SetRingtoneService ----

    /**
     * A downloaded file in the shared cache is copied instead of the remote one; a lost one is not.
     * Setting the same file again replaces its media store entry.
     */
    @Test
    public void theCopyComesFromTheCacheWhenItHoldsTheFile() throws IOException {
        Activity activity = open(Audio353246.class);
        // The cache map is read by name, so an entry marked here is what the service sees.
        // REMOTE_E is marked downloaded and given a local file whose bytes differ from the remote
        // ones, so the copied bytes show which source was used.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File cached = new File(app.getFilesDir(), "cached-tone.wav");
        byte[] cachedBytes = "not the remote bytes".getBytes();
        Files.write(cached.toPath(), cachedBytes);
        cache.setPath(REMOTE_E, cached.getPath());
        cache.setDownloaded(REMOTE_E, true);
        try {
            choose(activity, 2, 2);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, cachedBytes);
            // Kept so the test can later check that the second set removed this entry.
            Uri first = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            // The map still says downloaded, but the file is gone, so the service must fall back
            // to the remote bytes.
            assertTrue(cached.delete());
            choose(activity, 2, 2);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, remote(REMOTE_E));
            // MediaStandIn.delete removes rows whose _data matches, so a null here means the first
            // row was deleted when the file was set again.
            assertNull(media.row(first));
        } finally {
            // Undoes the marks in finally, so this cache state does not carry over into other
            // tests.
            cache.setDownloaded(REMOTE_E, false);
            cache.setPath(REMOTE_E, null);
        }
    }

    /** Failures go out as ERROR with the reason, and the default stays as it was. */
    @Test
    public void aFailureIsBroadcastWithItsReason() {
        // Three failures: a missing remote file (the reason names its URL), a missing asset (the
        // reason holds folder plus name, "audio/missing.ogg") and a refused insert (the reason
        // names the media store).
        String missing = "http://localhost:8765/audio/missing.wav";
        assertError(new AudioItem(AudioItem.Source.FILE, missing, "Missing", ""), "audio", missing);
        assertError(new AudioItem(AudioItem.Source.ASSET, "missing.ogg", "Missing", ""), "audio", "audio/missing.ogg");
        media.refuse = true;
        assertError(new AudioItem(AudioItem.Source.ASSET, "tone1.ogg", "Tone", ""), "audio", "media store");
        // None of the three attempts may have set the alarm default, and nothing earlier in this
        // test sets it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Builds the service intent directly, without a screen, and resets result so the assertion
     * reads this request's broadcast only.
     */
    private void assertError(AudioItem item, String folder, String reason) {
        result = null;
        deliver(new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item).putExtra(SERVICE + "AUDIO_FOLDER", folder)
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertEquals(SERVICE + "ERROR", result.getAction());
        // This extra key does not use the SERVICE prefix.
        String message = result.getStringExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains(reason));
    }

    // ---- helpers ----

    private void grant(boolean writeSettings, boolean storage) {
        writeSettings(writeSettings);
        if (storage) shadowOf(app).grantPermissions(STORAGE);
        else shadowOf(app).denyPermissions(STORAGE);
    }

    /** Settings.System.canWrite follows the app's WRITE_SETTINGS app-op. */
    private void writeSettings(boolean granted) {
        // Settings.System.canWrite reads this app-op for the app's uid and package: MODE_ALLOWED
        // makes it true, MODE_ERRORED false.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity open(Class<? extends Activity> screen) {
        // Waits up to 15000 ms of pumping until the adapter has items and the recycler has laid
        // out children. Later, findViewHolderForAdapterPosition returns a holder only for rows
        // that are laid out.
        Activity activity = system.launch(screen, null).get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        assertTrue(system.pumpUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                && rows.getChildCount() > 0, 15000));
        return activity;
    }

    /** Long-presses a row and returns its context menu (a dialog listing the items). */
    private AlertDialog contextMenu(Activity activity, int row) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Robolectric shows a view's context menu as a dialog, so the latest dialog is this menu.
        assertTrue(rows.findViewHolderForAdapterPosition(row).itemView.showContextMenu());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The group ids of the context menu's entries, in order. */
    private static List<Integer> groups(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        // The menu dialog's list holds the MenuItems themselves, so each group id can be read
        // straight from the adapter.
        for (int i = 0; i < items.getCount(); i++) groups.add(((MenuItem) items.getItem(i)).getGroupId());
        return groups;
    }

    private List<Integer> menuGroups(Activity activity, int row) {
        AlertDialog menu = contextMenu(activity, row);
        // Dismissed before reading so the next long-press's dialog becomes the latest; the list
        // adapter can still be read after dismiss.
        menu.dismiss();
        return groups(menu);
    }

    /** Picks the context-menu entry of a group on a row, as the user would. */
    private void choose(Activity activity, int row, int group) {
        result = null;
        AlertDialog menu = contextMenu(activity, row);
        // Looked up by group, not position, because entries shift, e.g. the ringtone entry is
        // absent without telephony.
        int index = groups(menu).indexOf(group);
        assertTrue("no entry of group " + group, index >= 0);
        shadowOf(menu).clickOnItem(index);
        // Runs the work the click posted on the main looper, such as showing a dialog or starting
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the permission dialog showing this message. */
    private void press(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checking the message tells the write-settings explanation apart from the storage
        // rationale.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system write-settings screen the screen has started for a result, if any. */
    private static ShadowActivity.IntentForResult settingsScreen(Activity activity) {
        ShadowActivity.IntentForResult found = null;
        // Drains every activity started for a result and keeps the last settings one, so a second
        // call returns null unless a new one was started.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) found = started;
        }
        return found;
    }

    /** A return from the system write-settings screen (request 50) that the screen did not just start. */
    private static void returnFromSettings(Activity activity) {
        // Calls the screen's onActivityResult with request 50, the code writeSettingsThenSet finds
        // on the settings intent, as if the system screen returned without this test starting it.
        if (activity instanceof Audio353246) ((Audio353246) activity).onActivityResult(50, Activity.RESULT_CANCELED, null);
        if (activity instanceof Audio353258) ((Audio353258) activity).onActivityResult(50, Activity.RESULT_CANCELED, null);
        if (activity instanceof Audio353266) ((Audio353266) activity).onActivityResult(50, Activity.RESULT_CANCELED, null);
    }

    /** The SetRingtoneService intent the screen has started, if any (taken from the started ones). */
    private Intent ringtoneRequest() {
        Intent found = null;
        // Drains all started services and keeps the last SetRingtoneService intent, skipping any
        // others.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) found = started;
        }
        return found;
    }

    /** Starts a SetRingtoneService request, which AppHost hands to the service, and waits for its answer. */
    private void deliver(Intent request) {
        assertNotNull(request);
        app.startService(request);
        // Pumps up to 10000 ms until the receiver stores a broadcast.
        assertTrue(system.pumpUntil(() -> result != null, 10000));
    }

    /** The service reported success, and the type's default is a new media store entry for a copy of the source. */
    private void assertSoundSet(int type, byte[] source) throws IOException {
        deliver(ringtoneRequest());
        // If the action is wrong, the failure message shows the service's error text.
        assertEquals(result.getStringExtra("com.ralvitro.ardila.extra.ERROR_MESSAGE"), SERVICE + "RINGTONE_SET", result.getAction());
        // Default URI for the type, then its id, then the stored row. Its _data column holds the
        // copy's path.
        ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        File copy = new File(row.getAsString("_data"));
        // TYPE_RINGTONE maps to DIRECTORY_RINGTONES, TYPE_NOTIFICATION to DIRECTORY_NOTIFICATIONS,
        // and anything else to DIRECTORY_ALARMS.
        String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        assertArrayEquals(source, Files.readAllBytes(copy.toPath()));
        // Exactly one of the three flags must be true, the one matching the type.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean("is_ringtone"));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean("is_notification"));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean("is_alarm"));
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static byte[] remote(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Stands in for the media store: rows kept in memory; refuses inserts when told. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Rows keyed by id; lastId is incremented before use, so the first id is 1 and ids are
         * never reused after a delete.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;
        /**
         * Package-private so a test can make every later insert fail.
         */
        boolean refuse;

        ContentValues row(Uri uri) {
            return rows.get(ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null URI is how a refused insert reaches the service, which then reports a media
            // store error.
            if (refuse) return null;
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        /** Like the media store, removing an entry also deletes its file (selection: _data=?). */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection string is ignored and args[0] is taken as the _data value. The result
            // is 1 only if a row matched and its file was deleted too.
            boolean found = rows.values().removeIf(row -> args[0].equals(row.getAsString("_data")));
            return found && new File(args[0]).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
