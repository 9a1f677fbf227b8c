/*
 * Starts one of the app's screens the way the launcher would and prints what it shows. It takes
 * the screen's class from the screen system property and checks that the class is a launcher
 * activity of this package. Before the activity is built, binds to AudioService and
 * AudioCacheService are answered with binders from freshly created services. After the activity is
 * built, any _PlaylistManager service it starts is run inline, and the main looper is drained
 * after each started service. It then lays out the list and prints the toolbar title, each visible
 * row title and the track title.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The README's example, not part of the test suite: starts the screen named by -Dscreen as
 * Android's launcher would, and prints what it shows.
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio553356
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The class name is the application's package name, a dot, then the property value, so
        // -Dscreen=Audio553356 resolves the class Audio553356 in that package.
        String screen = app.getPackageName() + "." + System.getProperty("screen", "Audio553356");
        Intent launch = null;
        // Only MAIN/LAUNCHER activities of this package are listed, so a screen without a launcher
        // entry leaves launch null.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            if (info.activityInfo.name.equals(screen)) {
                launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen);
            }
        }
        // The boolean comparison lets the failure message name the screen that has no launcher
        // entry.
        assertEquals("a launcher entry for " + screen, true, launch != null);
        // Android binds the screen to the player and the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zenrizo.dhevyreggaecover.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // The class must be an Activity subclass; the cast is unchecked, hence the
        // SuppressWarnings.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen), launch).setup().get();
        // The playlist manager's requests run as its service would on a device.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Started services with other class names are only taken off the queue and never run.
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                // getDeclaredMethod finds onHandleIntent only when the service class declares it
                // itself, not when it only inherits it.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                // The request runs on the test thread, and it runs to completion before the looper
                // is drained.
                onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            }
            // Idling after each service delivers the results that were posted to the main looper.
            // Services started while those results run are then picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates its row views only once it is measured and laid out. Within the
        // 480 by 800 bounds, only the rows that fit become children and are printed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.track_title)).getText());
    }
}
