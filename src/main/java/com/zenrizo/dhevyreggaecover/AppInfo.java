/*
 * Gives the screens the app's display name in two steps: getNameResId picks the string id and
 * getName looks that id up in the caller's Context.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Context;

/**
 * The app's name, as the screens put it into their shared texts.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string id of the app's name. */
    public static int getNameResId(Context ctx) {
        return R.string.app_name;
    }

    /** The name that getNameResId gave the id of. */
    public static String getName(Context ctx, int id) {
        return ctx.getString(id);
    }
}
