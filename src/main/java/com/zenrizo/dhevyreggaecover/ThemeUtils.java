package com.zenrizo.dhevyreggaecover;

import android.content.Context;

/**
 * The app's name, as the screens put it into their shared texts.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The string id of the app's name. */
    public static int getThemeId(Context ctx) {
        return R.string.app_name;
    }

    /** The name that getThemeId gave the id of. */
    public static String getThemeName(Context ctx, int id) {
        return ctx.getString(id);
    }
}
