/*
 * Walks every launcher activity that AppHost reports, one at a time. Each one is launched, given
 * time to fill its recycler list, and then printed: its title, its item count, the visible texts
 * of each laid-out row, and its music controls. It is destroyed before the next one starts.
 * Nothing is asserted, so the printed output is the whole result.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


/**
 * The app's start: Robolectric stands for Android. Each screen is launched from its manifest entry
 * and what it shows is printed. The content host stand-in is started on its port when nothing is
 * listening there yet. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class Start {
    @Test
    public void start() throws Exception {
        // A null host is allowed. The finally block then has nothing to stop, and it still stops a
        // started host when a screen throws.
        ContentHost host = AppHost.startContentHost();
        try {
            AppHost android = new AppHost();
            for (Class<? extends Activity> screen : android.launcherActivities()) {
                ActivityController<? extends Activity> controller = android.launch(screen, null);
                Activity activity = controller.get();
                RecyclerView rows = activity.findViewById(R.id.recycler);
                // The wait's result is ignored. A screen whose list never fills is still printed,
                // with a count of 0 or whatever rows it has.
                android.pumpUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                        && rows.getChildCount() > 0, 15000);
                // The adapter is checked again because the wait above may have ended without one.
                int tracks = rows.getAdapter() != null ? rows.getAdapter().getItemCount() : 0;
                System.out.println("=== " + screen.getSimpleName() + ": " + activity.getTitle() + " (" + tracks + " tracks)");
                for (int i = 0; i < rows.getChildCount(); i++) {
                    System.out.println("  row " + i + ": " + texts(rows.getChildAt(i)));
                }
                View controls = activity.findViewById(R.id.music_controls);
                // A screen without the controls prints "none". Otherwise the controls' visible
                // texts come first, then the ids of their other visible views.
                System.out.println("  controls: " + (controls == null ? "none" : texts(controls) + describe(controls)));
                // Each screen is torn down and the looper pumped before the next one is launched,
                // so no two screens are alive at once.
                controller.pause().stop().destroy();
                android.pump();
            }
        } finally {
            if (host != null) host.stop();
        }
    }

    /**
     * Walks the tree depth-first. A visible TextView (buttons included, since they extend it) ends
     * the descent, and a hidden one adds nothing. A row holding a title and a subtitle prints as
     * "[Title] [Subtitle] ".
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Complements texts by listing the resource names of visible views that have an id and are
     * neither groups nor TextViews. A disabled view whose id is next prints as "next(off) ".
     */
    private static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(describe(((ViewGroup) view).getChildAt(i)));
        } else if (!(view instanceof TextView) && view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(view.isEnabled() ? " " : "(off) ");
        }
        return out.toString();
    }
}
