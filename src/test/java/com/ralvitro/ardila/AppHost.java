/*
 * Plays the Android system's part in tests: a new instance wipes per-process static state, creates
 * AudioCacheService and AudioService once and registers their binders, then pump repeatedly idles
 * the main looper and delivers each queued start intent to the single cached instance of its
 * service. Tests open screens through launch and wait on background work with pumpUntil. services
 * keeps one controller per class, so service(), bindable and pump all reach the same object.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: it launches screens from their manifest entries, creates the
 * services that the app binds, and hands every started service intent (startService, a PendingIntent's
 * send) to a running instance of its service, as the system would.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per service class, created on first use; every later start intent goes to
     * that same instance, as to a running service in one process.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every delivered start, so each onStartCommand sees a new id.
     */
    private int startId;

    AppHost() {
        // A new process: the broadcast manager, the cache registry and the managers' playlists are
        // per process, and Robolectric resets none of them between tests.
        forget(LocalBroadcastManager.class, "mInstance");
        forget(AudioCacheService.class, "cacheMaps");
        forget(Audio353246_PlaylistManager.class, "currentPlaylist");
        forget(Audio353258_PlaylistManager.class, "currentPlaylist");
        forget(Audio353266_PlaylistManager.class, "loadedPlaylist");
        // The cast makes the varargs array {null}, registering a bind intent with no action; a
        // bare null would pass no array at all and the loop would throw.
        bindable(AudioCacheService.class, (String) null);
        bindable(AudioService.class, null, "com.ralvitro.ardila.audio.action.START", "com.ralvitro.ardila.audio.action.PLAY");
    }

    private static void forget(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            // A null target object is what Field.set takes for a static field.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails the test setup here rather than leaving stale state
            // behind.
            throw new IllegalStateException(e);
        }
    }

    /** Lets bindService with these actions reach the service's own binder, as BIND_AUTO_CREATE would. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // Going through controller means the instance answering binds is the same one that start
        // intents and service() reach.
        Service service = controller(type, new Intent(app, type)).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs once per action up front; every bindService with an equal intent then
            // receives that binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Starts the content host stand-in on the port that the screens' data names, unless something
     * already serves there; returns the host to stop, or null when it was already running.
     */
    static ContentHost startContentHost() throws IOException {
        // Opening the port succeeds only when it is free; the probe socket is closed at the end of
        // the try, before the host opens the port itself.
        try (ServerSocket probe = new ServerSocket(ContentHost.DEFAULT_PORT)) {
            // Free: this run serves it.
        } catch (IOException taken) {
            return null;
        }
        ContentHost host = new ContentHost(ContentHost.DEFAULT_PORT);
        host.start();
        return host;
    }

    /** The activities that the manifest lists as MAIN/LAUNCHER, in manifest order. */
    List<Class<? extends Activity>> launcherActivities() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<Class<? extends Activity>> result = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            result.add(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
        }
        return result;
    }

    /** Starts a screen as the launcher would, and runs until it has settled. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        if (extras != null) intent.putExtras(extras);
        // setup() runs create, start, postCreate, resume and visible, so the screen's views exist
        // when it returns.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) controller(type, new Intent(app, type)).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Only the first intent reaches create(); later intents for the type go to
            // startCommand instead.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Runs the main looper and delivers the started service intents until nothing is left to do. */
    void pump() {
        // Capped at 100 rounds, so services that keep starting each other cannot stall a test
        // forever.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started == null) return;
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists bind intents among the started ones. The app binds the cache with
                // no action and the player with its START action; neither starts anything.
                String action = started.getAction();
                // For the cache only an action-less intent is a bind, for the player only START
                // is; every other intent, cache commands included, is delivered.
                if (type == AudioCacheService.class ? action == null : type == AudioService.class && "com.ralvitro.ardila.audio.action.START".equals(action)) continue;
                controller(type, started).withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Pumps until the condition holds, letting background threads (downloads, services) work. */
    boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked after each pump and before the timeout, so one that already
        // holds returns true even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The short sleep gives download and service threads time to post work for the
                // next pump.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the wait as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
