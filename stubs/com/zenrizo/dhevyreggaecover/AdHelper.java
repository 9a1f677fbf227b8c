/*
 * A non-instantiable holder of two static hooks that do nothing.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the
 * ad area empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner ad into layout; leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ad when a screen comes back; does nothing. */
    public static void refreshAd() {
    }
}
