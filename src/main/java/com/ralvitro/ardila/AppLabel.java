/*
 * Reads the label resource id from the application info and turns such an id into its text.
 */
package com.ralvitro.ardila;

import android.content.Context;

/**
 * The application's label.
 */
public final class AppLabel {
    /**
     * The string resource of the application label set in the manifest.
     */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label text of a resource from getLabelRes.
     */
    public static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
