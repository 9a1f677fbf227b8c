/*
 * Drives the Audio553356 screen end to end. The player and cache services are created by hand and
 * their binders registered, so the screen's bindService calls reach them. Started service intents
 * only queue under Robolectric, so runPlayer hands the player's intents to onStartCommand, and
 * idle drains the main looper after each step so that posted callbacks, broadcasts and dialogs
 * take effect. Row helpers read the RecyclerView's attached children and treat its context menus
 * as AlertDialogs, and each test checks visible results: titles, marks, toasts, shared text and
 * the stored ringtone.
 */
package com.zenrizo.dhevyreggaecover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the screen as Android's launcher would and uses it as a user does: taps, long presses,
 * its menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio553356Test {
    private static final String TONE_1 = "Placeholder tone 1";
    private static final String TONE_2 = "Placeholder tone 2";

    private Application app;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio553356> controller;

    /** The screen binds the player and the cache service, as on a device. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 60000 ms duration and no preparation delay, so preparing
        // completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        // The intent carries the player's START action, so a bind with this action and component
        // gets the player's binder.
        bind(new Intent("com.zenrizo.dhevyreggaecover.audio.action.START", null, app, AudioService.class), player.onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The local broadcast manager outlives a test: nothing of this one may still listen. */
    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the screen through the rest of its lifecycle before the services are
            // destroyed.
            controller.pause().stop().destroy();
        }
        player.onDestroy();
        cache.onDestroy();
    }

    private void bind(Intent intent, IBinder binder) {
        // Registers the binder as the answer to bindService for this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Runs the requests the screen started on the player, as Android would. */
    private void runPlayer() {
        // Drains the queue of started services; intents for other services are dropped, and the
        // player receives each one with startId 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private Audio553356 start() {
        // setup() takes the activity through create, start and resume and makes it visible; idle
        // then runs whatever was posted, such as service connections.
        controller = Robolectric.buildActivity(Audio553356.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Robolectric's main looper runs posted tasks only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(Audio553356 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> rowTitles(Audio553356 screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(screen);
        // Only rows attached to the list count, so an empty playlist gives an empty list.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and gives the context menu dialog that opens. */
    private static AlertDialog rowMenu(Audio553356 screen, int row) {
        // The long press must be handled, and the newest dialog is then taken to be the row's
        // menu.
        assertTrue(list(screen).findViewHolderForAdapterPosition(row).itemView.performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The labels come from each entry's toString.
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static void choose(AlertDialog menu, String entry) {
        int i = entries(menu).indexOf(entry);
        if (i < 0) {
            fail("no entry " + entry + " in " + entries(menu));
        }
        ListView list = menu.getListView();
        // Clicks through the list with the entry's own view and id, as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    private String sharedText(Audio553356 screen) {
        // The next activity the screen started must be an ACTION_SEND, and its text extra is
        // returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        Audio553356 screen = start();
        // The toolbar shows the playlist title, and the rows list both tracks in order.
        assertEquals("Reggae Covers", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(TONE_1, TONE_2), rowTitles(screen));
    }

    @Test
    public void aTapOnARowPlaysItAndTheControlsAct() {
        Audio553356 screen = start();
        // Row 1 is the second track, TONE_2.
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        runPlayer();
        assertEquals(TONE_2, player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertEquals(TONE_2, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While playing, the pause button replaces play and row 1 carries the Playing mark.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) list(screen).getChildAt(1).findViewById(R.id.row_mark)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        runPlayer();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // With two tracks, next from TONE_2 wraps to TONE_1 and prev goes back; after both, the
        // player is playing again although it was paused before.
        screen.findViewById(R.id.next).performClick();
        runPlayer();
        assertEquals(TONE_1, player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runPlayer();
        assertEquals(TONE_2, player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        // only the playing row offers to stop it
        assertFalse(entries(rowMenu(screen, 0)).contains("Stop"));
        // Stopping from row 1's menu shows the play button again.
        choose(rowMenu(screen, 1), "Stop");
        runPlayer();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndStayAfterRecreate() {
        Audio553356 screen = start();
        // Each tap shows a toast naming the new mode, and repeat cycles through current, all and
        // off.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Recreating the screen midway shows that both modes survive it, because the next taps
        // continue each cycle rather than restarting it.
        controller.recreate();
        idle();
        screen = controller.get();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShareAndRowShareSendTheTrack() {
        Audio553356 screen = start();
        // Before anything plays, the toolbar's share sends the first track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + TONE_1, sharedText(screen));
        // A row's share sends that row's track.
        choose(rowMenu(screen, 1), "Share");
        assertEquals("Listening to " + TONE_2, sharedText(screen));
    }

    @Test
    public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
        Audio553356 screen = start();
        choose(rowMenu(screen, 1), "Track info");
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among those shown, since other dialogs, such as the menu,
        // were shown before it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            progress = shown instanceof ProgressDialog ? (ProgressDialog) shown : progress;
        }
        assertNotNull(progress);
        // The tags are read in the background, and the result comes back on the main thread. (Under
        // Robolectric, removeDialog forgets the progress dialog without dismissing it.)
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(20);
            idle();
        }
        // After at most 100 × 20 ms = 2 s of waiting, the latest dialog must be the info dialog,
        // showing the row's title and description.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(TONE_2, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A generated placeholder tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void withoutTelephonyNoRingtoneEntry() {
        Audio553356 screen = start();
        // The entry is offered on a phone, but once the phone type becomes PHONE_TYPE_NONE the
        // next menu leaves it out, so the menu is rebuilt on each long press.
        assertTrue(entries(rowMenu(screen, 0)).contains("Set as ringtone"));
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(rowMenu(screen, 0)).contains("Set as ringtone"));
    }

    @Test
    public void ringtoneRunsSetRingtoneServiceForTheTrack() {
        // The ringtone path runs here with both permissions granted and storage mounted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio553356 screen = start();
        choose(rowMenu(screen, 1), "Set as ringtone");
        Intent intent = shadowOf(app).getNextStartedService();
        // The screen may start other services first, and those are skipped until the
        // SetRingtoneService intent appears.
        while (!intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // The service runs synchronously here, on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The default ringtone uri must lead to a MediaStore row titled with row 1's track.
        Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(sound.moveToFirst());
        assertEquals(TONE_2, sound.getString(0));
        sound.close();
    }

    @Test
    public void noPlaylistOrAMissingItemGivesAToast() throws Exception {
        // the playlist manager is still loading when the screen opens
        app.getSharedPreferences("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        Audio553356 screen = start();
        assertEquals(Collections.emptyList(), rowTitles(screen));
        screen.findViewById(R.id.next).performClick();
        // With no playlist, next only shows a toast.
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // it loads two tracks; while the second row's menu is open, it loads one
        List<AudioItem> tracks = Arrays.asList(
                new AudioItem(TONE_1, "placeholder_tone_1.wav", null, AudioItem.Source.ASSET),
                new AudioItem(TONE_2, "placeholder_tone_2.wav", null, AudioItem.Source.ASSET));
        load(tracks);
        AlertDialog menu = rowMenu(screen, 1);
        // The second load shrinks the playlist to one track while row 1's menu is still open, so
        // the chosen Share finds no item at that position.
        load(tracks.subList(0, 1));
        choose(menu, "Share");
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    /** The playlist manager loads the tracks from the screen's playlist file. */
    private void load(List<AudioItem> tracks) throws Exception {
        // Writes the tracks as the screen's playlist file, then runs the manager's load
        // synchronously and idles so the screen receives the result.
        new Playlist.PlaylistLoader(new Playlist("Audio553356/playlist_0", null, "Audio553356/playlist_0", tracks))
                .write(app, "Audio553356_playlist.json");
        Robolectric.buildService(Audio553356_PlaylistManager.class).create().get()
                .onHandleIntent(Audio553356_PlaylistManager.createLoadIntent(app, "Audio553356_playlist.json"));
        idle();
    }
}
