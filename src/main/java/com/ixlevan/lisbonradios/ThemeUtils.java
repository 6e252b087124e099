/*
 * Static helpers that resolve theme attributes and read colours; the colour readers take a context
 * that already carries the wanted theme, such as one made by obtainTheme.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme that a theme attribute names, such as the toolbar's.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** the resource an attribute of the context's theme points at, 0 when it has none */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed; an attribute that holds a literal value rather than a resource
        // gives resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** the context with a theme style laid over its own */
    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** the theme's primary text colour */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** the theme's secondary text colour, or the fallback */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        // Index 0 of the array is the one requested attribute; when the theme does not define it,
        // the fallback is returned.
        TypedArray values = themed.obtainStyledAttributes(new int[]{ attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is released even when getColor throws.
            values.recycle();
        }
    }
}
