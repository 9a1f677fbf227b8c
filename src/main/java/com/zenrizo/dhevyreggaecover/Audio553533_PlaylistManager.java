package com.zenrizo.dhevyreggaecover;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio553533_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.";
    /** Name of the shared preferences file holding the status. */
    private static final String PREFS_NAME = "com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager";
    /** Prefix of the intent extras; differs from the action prefix. */
    private static final String EXTRA_PREFIX = "com.zenrizo.dhevyreggaecover.PlaylistManager.extra.";


    public static final String ACTION_PREFIX = PREFIX + "action.";
    /** Load a playlist asynchronously from a file. */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /** Expand playlist from string arrays asynchronously. */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /**
     * Save the currently selected playlist asynchronously to a file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * Cancel asynchronous operation that is already in progress.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /** Broadcast action: Playlist loaded. */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action: Playlist failed to load, error has details.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action: Playlist was expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action: Playlist was saved to file. */
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Broadcast action: error condition. */
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /** Filename extra, used in ACTION_LOAD and ACTION_SAVE. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Maximum age in milliseconds of a playlist, used in conjunction with ACTION_LOAD. */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Playlist status extra, used to inform user of status of PlaylistManager's service actions.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Playlist ID extra, used to inform user of playlist, see Playlist.id. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Playlist files extra, used in conjunction with ACTION_EXPAND; this is the resource ID for a
     * string array of files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Playlist titles extra, used in conjunction with ACTION_EXPAND; this is the resource ID for a
     * string array.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Playlist descriptions extra, used in conjunction with ACTION_EXPAND; this is the resource ID
     * for a string array, each string in which describes a track.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Playlist track type extra, used in conjunction with ACTION_EXPAND.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Passed to ACTION_EXPAND intents with the value {@code true}, if playlist is to be saved after
     * expansion.
     **/
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Shared preferences key; the value is the current execution state.
     *
     * @see PlaylistStatus
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * This is static so the playlist outlives each service instance, which stops once its queue is
     * empty. Callers in the same process read and replace it directly.
     */
    private static Playlist currentPlaylist;



    @NonNull
    static Intent createLoadIntent(@NonNull final Context context, @NonNull final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Only a positive value can mark
        // the file as stale, and leaving the extra out means one day.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes the same fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Tries to load an existing playlist file. NB this method can be called on any thread but is
     * synchronous and will block, so might take long to return.
     * @param filename of the playlist to be loaded, example: "playlist.json"
     * @param maxAgeInMsec maximum allowed age of playlist file, in milliseconds
     * @return populated playlist or null, if the file doesn't exist or the playlist is too old
     */
    @Nullable
    private Playlist loadPlaylist(
            @NonNull final String filename, final long maxAgeInMsec) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so a slow load does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();
            this.loader.read(this, filename);

            // Only use the result if loading was neither cancelled nor failed.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                final long age = now - this.loader.lastModified;
                // A negative age means the file is dated in the future, and it is treated as stale
                // too. For example, with a max age of 86,400,000 ms (one day), a file last
                // modified 90,000,000 ms ago becomes STALE and returns null.
                if (maxAgeInMsec > 0 && (age < 0 || age > maxAgeInMsec)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            }
            // A cancelled loader leaves result null and the status to the caller; one that failed
            // without an exception ends in ERROR_LOADING.
            else if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ignore) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return result;
    }

    // ACCESSORS

    @NonNull
    static PlaylistStatus readStatus(@NonNull final ContextWrapper context) {
        PlaylistStatus statusFromPref = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws if the stored string is not a PlaylistStatus constant name. Renaming
            // a constant breaks status values already saved on the device.
            statusFromPref = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return statusFromPref;
    }

    @NonNull
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio553533_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * Saves the given playlist into the specified file. NB this method can be called on any thread
     * but is synchronous and will block, so might take long to return. Broadcasts saved/error.
     */
    private void savePlaylist(
            @Nullable final Playlist playlist, @Nullable final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // This reuses the loader field, so a cancel request or onDestroy reaches this save
            // loader too. onDestroy skips it only while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null playlist, or a null or empty filename, reaches this line without any exception
        // and also reports ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(@NonNull final PlaylistStatus status) {
        this.status = status;
        // Set status in the SharedPrefs.
        this.putStatusPref(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(@NonNull final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(@NonNull final String key, @NonNull final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Commit synchronously.
                editor.commit();
            }
        }
    }

    private void broadcastError(
            @Nullable final String filename, @Nullable final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so setStatus must run before this call.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(@NonNull final ContextWrapper context) {
        // This reads the persisted value. If the process ended mid-operation, the last status
        // written stays until the next setStatus.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(@NonNull final ContextWrapper context) {
        final PlaylistStatus status = Audio553533_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(@NonNull final ContextWrapper context) {
        final PlaylistStatus status = Audio553533_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public Audio553533_PlaylistManager() {
        // This becomes the name of the worker thread.
        super("Audio553533_PlaylistManager");
    }

    // LIFECYCLE METHODS

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so no broadcast can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Attempt to cancel the loading operation, unless saving, and the expanding
        // operation if pending or running as well
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isStarted() || this.loader.isRunning())) {
            // The SAVING check keeps a file write from being interrupted, because during a save
            // the loader field holds the save loader.
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, playlists older than one day are rejected.
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // A cancel request wins over a successful load, and in that case the loaded
                    // playlist is not published as current.
                    if (cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction(ACTION_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        Audio553533_PlaylistManager.setCurrentPlaylist(playlist);
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                    }
                    else {
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This holds the status set inside loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoaded);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Audio553533_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                String filename = null;
                boolean save = false;
                Playlist result = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra gives resource ID 0. That is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException. All four IDs must be
                    // supplied.
                    final int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    save = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // Copy the playlist's properties to the expander.
                                this.expander.creator = playlist.creator;
                                this.expander.info = playlist.info;
                                this.expander.annotation = playlist.annotation;
                                this.expander.image = playlist.image;

                                result = this.expander.expand(files, titles, descriptions,
                                        trackTypes).getPlaylist();
                            }
                        }
                    }
                }

                // Cancelling expanding may happen at any time, unlike with loading...
                if (playlist != null && this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,playlistId);
                    return;
                }
                else if (result != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes the current one below.
                    AudioService.onPlaylistExpanded(result);
                    // Now let receiving activity or service know that the expanded playlist is ready
                    if (result != null) {
                        Intent built = new Intent();
                        built.setAction(ACTION_PLAYLIST_EXPANDED);
                        built.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers read the expanded version.
                        Audio553533_PlaylistManager.setCurrentPlaylist(result);
                        built.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        this.broadcastManager.sendBroadcast(built);
                    }

                    // Save the expanded playlist, if requested
                    if (save) {
                        this.savePlaylist(result, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when no playlist is current. In that case savePlaylist
                // immediately reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio553533_PlaylistManager.getCurrentPlaylist();
                this.savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, cancelling is handled in onStartCommand
            }
        }
    }

    // Runs on the main thread, so the operations can be cancelled while onHandleIntent is busy
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is checked by onHandleIntent for work that has not reached the loader or
            // expander yet.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // onDestroy runs after this and cancels any loader or expander that is still pending
            // or running.
            stopSelf();
        }

        // The CANCEL intent is still queued through super, and it reaches onHandleIntent, where
        // nothing is done with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
