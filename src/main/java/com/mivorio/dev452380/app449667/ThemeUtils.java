/*
 * Reads single attributes from the context's theme, and the primary and secondary text colours
 * from any theme style given by its resource id. Every TypedArray is recycled as soon as its
 * values are read, so callers get plain ints and Style values.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeUtils {

    // Sorted by id, as obtainStyledAttributes needs.
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The primary and secondary text colours of a theme (such as the one toolbar_theme names).
     */
    static final class Style {
        final int primaryColor;
        final int secondaryColor;
        final boolean hasSecondaryColor;

        /**
         * The flag is kept separately from the colour because 0 is a valid colour (transparent)
         * and cannot mean unset.
         */
        Style(int primaryColor, int secondaryColor, boolean hasSecondaryColor) {
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.hasSecondaryColor = hasSecondaryColor;
        }
    }

    /**
     * The resource id a theme attribute refers to (a style, for toolbar_theme), or 0 when unset.
     */
    static int getAttrResourceId(Context context, int attr) {
        // Reads from the context's current theme; the single-entry array means the value is at
        // index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        // Returns the TypedArray to the framework's pool; it must not be used after this.
        values.recycle();
        return id;
    }

    /**
     * The colour a theme attribute holds, or 0 when unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    static Style resolveStyle(Context context, int themeId) {
        // Reads from the given style rather than the context's theme, so a toolbar style can be
        // read while another theme is active.
        TypedArray values = context.obtainStyledAttributes(themeId, TEXT_COLORS);
        // hasValue tells an unset secondary colour apart from one set to 0, so getSecondaryColor
        // uses its fallback only when the colour is truly missing.
        Style style = new Style(values.getColor(0, 0), values.getColor(1, 0), values.hasValue(1));
        values.recycle();
        return style;
    }

    static int getPrimaryColor(Style style) {
        return style.primaryColor;
    }

    /**
     * The style's secondary text colour, or fallback when it has none.
     */
    static int getSecondaryColor(Style style, int fallback) {
        // A style with no secondary colour returns the caller's fallback, which may be the primary
        // colour.
        return style.hasSecondaryColor ? style.secondaryColor : fallback;
    }
}
