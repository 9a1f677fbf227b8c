/*
 * Static lookups read attributes of a context's theme; the toolbar methods expect a context
 * already wrapped with the toolbar's theme by getThemedContext.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of the screen's theme and of its toolbar theme.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The colour a colour attribute of the context's theme holds. */
    public static int getThemeColor(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, value, true);
        // With references resolved, data holds the colour itself; a missing attribute leaves data
        // at 0, which reads as transparent black.
        return value.data;
    }

    /** The theme (style) id a reference attribute of the context's theme holds, 0 for none. */
    public static int resolveToolbarTheme(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // Because references are not resolved, data holds the referenced style's id rather than
        // its contents.
        return ctx.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context themed with the toolbar theme res. */
    public static Context getThemedContext(Context ctx, int res) {
        return new ContextThemeWrapper(ctx, res);
    }

    /** The toolbar theme's text colour (its primary text colour). */
    public static int getTextColor(Context toolbarContext) {
        TypedArray a = toolbarContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Falls back to black when the theme gives no primary text colour.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The colour dimmed by the toolbar theme's disabled alpha, for indicators that are off. */
    public static int getDimmedColor(Context toolbarContext, int color) {
        TypedArray a = toolbarContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            // Keeps the RGB bits and scales only the alpha: 0xFF112233 with disabledAlpha 0.5
            // gives round(255 × 0.5) = 128, so 0x80112233; 0.5 is also the default.
            return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
        } finally {
            a.recycle();
        }
    }
}
