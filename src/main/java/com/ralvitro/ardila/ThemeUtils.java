/*
 * Static helpers that look attributes up in a context's theme: resource references through
 * resolveAttribute, colours through obtainStyledAttributes on a one-element attribute array whose
 * TypedArray is recycled right after reading.
 */
package com.ralvitro.ardila;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from themes.
 */
public final class ThemeUtils {
    /**
     * The resource an attribute of the context's theme refers to (a style for toolbar_theme), or 0
     * when the theme does not set it.
     */
    public static int getResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the end of the chain, so resourceId
        // names the final style or colour resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the theme (or theme overlay) themeRes applied over its own theme.
     */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of an inactive control next to an active one: activeColor faded by the theme's
     * disabled alpha.
     */
    public static int getSecondaryColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabledAlpha. With 0.5, opaque 0xFF204080 gives alpha
        // round(255 × 0.5) = 128, i.e. 0x80204080; a colour already at half alpha ends near a
        // quarter.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour a theme attribute holds (the default colour of a colour state list), or 0 when
     * the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // 0 is fully transparent black, so a caller cannot tell an unset attribute from a
        // transparent colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
