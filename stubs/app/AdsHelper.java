/*
 * Holds no state: attachBanner only hides the given layout, and refresh does nothing.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it reaches no ad network and shows no
 * ads. The screens call it where the real service would put a banner into their ad layout, so
 * the layout is simply hidden.
 */
public final class AdsHelper {
    /**
     * Would put a banner into adLayout; hides the empty layout instead.
     */
    public static void attachBanner(Activity activity, LinearLayout adLayout) {
        adLayout.setVisibility(View.GONE);
    }

    /**
     * Would load fresh ads when a screen restarts; there are none to load.
     */
    public static void refresh() {
    }
}
