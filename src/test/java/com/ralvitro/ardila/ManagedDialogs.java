/*
 * Routes Activity's showDialog(int, Bundle) and removeDialog(int) past ShadowActivity's versions.
 * Each call goes, through the Framework reflector interface, straight to the framework's own
 * Activity code.
 */
package com.ralvitro.ardila;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Android's own managed dialogs. Robolectric's ShadowActivity keeps a map of its own instead:
 * its removeDialog leaves the dialog showing, a second showDialog skips onPrepareDialog, and
 * recreation restores no dialog. robolectric.properties puts it in every test's sandbox.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The Activity being shadowed, injected by Robolectric; the reflector calls run on this
     * instance.
     */
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct makes the reflector call the real Activity method instead of this shadow again,
        // so the call does not recurse; the framework's boolean result is passed through
        // unchanged.
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, activity).removeDialog(id);
    }

    /**
     * A reflector view of Activity that lists only the two methods this shadow forwards.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
