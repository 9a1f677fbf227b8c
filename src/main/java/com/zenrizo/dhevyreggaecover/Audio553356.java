/*
 * Shows one audio playlist as a track list with transport controls, plays it through a bound
 * AudioService and reconciles download state through a bound AudioCacheService. The playlist
 * either comes straight from resource arrays or from Audio553356_PlaylistManager. The manager's
 * load and expand broadcasts reach PlaylistManagerReceiver, which replaces the playlist field and
 * hands it to the player. onStart binds both services and registers three local receivers, and
 * onStop saves, unbinds and unregisters them. A per-track context menu uses the group id as the
 * action and the item id as the track index; it sets sounds after permission steps, shares, shows
 * track info and manages downloads.
 */
package com.zenrizo.dhevyreggaecover;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own button clicks and track callbacks, and refreshList passes it to
 * PlaylistAdapter three times: as the context, as the track-selected listener and as the
 * track-menu listener.
 */
public class Audio553356 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectedListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Resolved once in onCreate and used by AppInfo.getName when share text falls back to the app
     * name.
     */
    int appNameId = -1;     // the app name's string id, -1 until resolved
    /**
     * Code 1, 2 or 3 (ringtone, notification, alarm) of a sound request waiting for a permission
     * answer, or -1. Together with pendingItemIndex it survives the trip to the system settings
     * screen and is reset to -1 after each answer or refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while dialog 2 is open; it is saved with the instance state and makes onCreate load the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager; only then does onStop save and
     * onRestart reload or expand.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and the service are present, in refreshList
     * or playerConnection, and the flag is then cleared.
     */
    private boolean pendingRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds bindService's result, so it stays false when the cache service cannot be bound;
     * cleared on disconnect and in onStop.
     */
    private boolean cacheConnected;
    /**
     * Rotation of the default display when onCreate ran, -1 if none was returned.
     */
    private int displayRotation = -1;

    private int toolbarColor;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same value and are recomputed by applyThemeColors; activeColor
     * marks an enabled mode, inactiveColor a disabled one.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceBinding
     * is true from the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature flags that decide which context menu entries appear and which selections act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies next, flipped on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; showTrackInfo and the track info error
     * paths post their work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even without a view; saved with the instance state
     * and compared with the no_track text.
     */
    private String statusText;
    /**
     * Track index from the AutoPlayTrack extra, or -1; played once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////
    // UI
    ////////////////////////////////////////////////////////////////////////////////////////////
    protected RecyclerView trackList;
    /**
     * Also used to save and restore the first visible row.
     */
    protected LinearLayoutManager listLayoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * These receivers are non-null only while registered: onStart creates and registers them,
     * onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown in the list. It may be swapped for the service's own object or for one
     * delivered by a manager broadcast, and stays null until then for an expandable playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh entry of the options menu; null without a refresh action or before the menu is
     * built.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheApi audioCacheApi;
    /**
     * Item whose info is being looked up; set before showDialog(3), cleared when the result
     * arrives or the lookup is cancelled, and saved across restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Contents of dialog 2. showTrackInfo fills them and onPrepareDialog copies them into the
     * views; all are saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog; read from the dialog on save and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Compared by isNewUrl; volatile so a write from one thread is visible to others.
     */
    volatile String lastBadUrl;
    /**
     * Connection to AudioService. When it connects it aligns the service's playlist with the
     * activity's and starts any pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service object comes from the binder's serviceRef; the checks below still test
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A playback of this playlist that is already paused starts blinking the current time
            // at once, as the Paused broadcast would.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if(blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // copy new servicePlaylist if necessary
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // If the service has no tracks yet, it takes this activity's playlist, with its
                // retry count and auto-resume reset, without starting playback.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // update playlist adapters too
                    final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // play track after set playlist to service
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if(pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }

            }
            // Indicators follow the saved modes, which getShuffleMode and getRepeatMode read
            // before the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; serviceBinding stays set, so onStart does not
            // bind again and onStop still unbinds.
            serviceBound = false;
        }
    };
    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // As for the player, the service object is taken from the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheConnected = true;
            // selectCache runs with the shared file name and mergeCache with this activity's file
            // name, both before the sync task reads any entry.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio553356_cache.dat");
            // The cache records are then matched against this playlist.
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads every activity field
            // through it.
            cacheTask.owner = Audio553356.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            audioCacheApi = null;
        }
    };
    // Blinks the current time while paused.
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the current-time label. It posts itself
     * again after 1000 ms only while the service reports playing, so the loop ends on pause or
     * stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if(audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int pos = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // keep posting the runnable
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////
    // events
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // Yields "audio_event": the literal is lower-cased and the suffix appended.
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one item through the listening_to format string. Without a
     * title the detail is just the URL. With a title, album, artist and year are added in brackets
     * in that order, and a shareable item appends its URL. Example: title "Song", album "Live",
     * artist "Band", shareable URL u gives "Song (Live, Band) u". A null item passes an empty
     * detail.
     */
    private String buildShareText(AudioItem item) {
        String shareDetail = "";
        if(item != null) {
            String title = item.title;
            if(title == null || title.length() <= 0) {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    shareDetail = item.url;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean bAlbum = album != null && album.length() > 0;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bYear = year != null && year.length() > 0;
                if(bAlbum || bArtist || bYear) {
                    title += " (";
                    if(bAlbum) {
                        title += album;
                        if(bArtist) {
                            title += ", " + artist;
                        }
                        if(bYear) {
                            title += ", " + year;
                        }
                    }
                    else if(bArtist) {
                        title += artist;
                        if(bYear) {
                            title += ", " + year;
                        }
                    }
                    else if(bYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(item.isShareable()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                shareDetail = title;
            }
        }
        return getString(R.string.listening_to, shareDetail);
    }

    /**
     * First step of setting a ringtone, notification or alarm sound: it stores the code and track
     * index, then asks for WRITE_EXTERNAL_STORAGE if it is missing. The answer arrives in
     * onRequestPermissionsResult under the same code 1, 2 or 3. If the permission is already held,
     * the sound is set at once.
     */
    private void requestStoragePermissionAndSet(int reqCode, int index) {
        pendingRequestCode = reqCode;
        pendingItemIndex = index;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, an explanation dialog comes first. Only OK leads
            // to the system request; any other button, or cancelling, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        ActivityCompat.requestPermissions(Audio553356.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                         }
                        );
            } else {

                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        }
        else {
            // The permission is already granted: codes 1, 2 and 3 map to ringtone, notification
            // and alarm. Any other code sets nothing but still clears the pending values.
            switch (reqCode) {
                case 1:
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with expireInMillis as
     * the maximum age. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which
     * installs the playlist, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long expireInMillis) {
        final Intent loadIntent = new Intent("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.action.LOAD", null, this, Audio553356_PlaylistManager.class);
        loadIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILENAME", "Audio553356_playlist.json");
        loadIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.MAX_AGE_MILLISECS", expireInMillis);
        startService(loadIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the music controls' background as it is, but the button and label
     * colors are still applied again with overrideColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overrideColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(overrideColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553356_activity_title);
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then obtains the
     * playlist. Services are not bound here but in onStart, so anything that needs audioService
     * waits for playerConnection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553356_activity_title);

        // inflate music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout; if inflation returns no view, the
        // stub is hidden.
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if(inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup; in both cases onClick handles
        // their clicks.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Later methods call trackList.getAdapter() directly, so the layout is expected to contain
        // R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // identify theme for other utils
        if(appNameId == -1) {
            appNameId = AppInfo.getNameResId(this);
        }

        // restore saved state
        boolean gettingTrackInfo;
        // Dialog contents, the track title and the refresh flags come back under the same keys
        // onSaveInstanceState wrote.
        if(savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrackItem means a lookup was running when the state was saved; it
            // counts as fetching track info when the load age is chosen below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is set only when a title was saved; otherwise the layout's own text
            // stays.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        // -1 when the extra is absent, meaning no auto-play. The index is played once both a
        // playlist and the service are present, in refreshList or in playerConnection.
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is already loading or expanding, no second request is sent. Its broadcast
        // will deliver the playlist, so only the refresh flags and the spinner are restored here.
        final boolean loadingOrExpanding = Audio553356_PlaylistManager.isLoadingOrExpanding(this);
        if(!loadingOrExpanding) {
            // manage based on if playlist is expandable or not
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553356_track_types, R.array.Audio553356_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;    // requires refresh menu item
                // A day is the maximum age of the saved playlist. 0 is passed
                // instead while the track info dialog is shown or its lookup is running.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist directly from the four resource arrays, applies the saved
                // modes and fills the list at once. This path never calls loadPlaylist, and onStop
                // does not save such a playlist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio553356/playlist_0";
                final Playlist.PlaylistExpander resExpander = expander.withResources(this, R.array.Audio553356_track_files, R.array.Audio553356_track_titles, R.array.Audio553356_track_descriptions, R.array.Audio553356_track_types);
                resExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resExpander.shuffleMode = getShuffleMode();
                resExpander.repeatMode = getRepeatMode();
                resExpander.owner = this.getClass().getName();
                this.playlist = resExpander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start computes these flags; after a restore the saved values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553356_track_types, R.array.Audio553356_track_files);
                needRefreshAction = playlistExpandable;    // requires refresh menu item
            }
            // Restarts the spinner for an expansion already in progress; before the menu exists,
            // the start is deferred through startProgressWhenReady.
            if(Audio553356_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load banner ad
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // current display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Without a default display, displayRotation stays -1.
        final Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // set colors
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconnects everything onStop released: both services and the three local receivers. It then
     * redraws the controls from whatever service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind player to service
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zenrizo.dhevyreggaecover.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent here, as in onClick's play intent and in the download-and-play
            // intent.
            intent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind the audio cache service; cacheConnected stays false if it cannot be bound
        if(!cacheConnected) {
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start. onStop unregisters and nulls it,
        // so the null checks keep out a second registration.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Redraws with a service still bound from before; a first bind redraws again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Final step of a track info lookup. It clears the task and the pending item at once, then, on
     * the handler, fills the dialog fields and shows dialog 2. Artist, album and year are blanked
     * here, so only the title, the shoutcastInfo status and the description appear.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // The progress dialog is removed rather than only dismissed, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);

                    // build shoutcast data if available
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineBreak = System.getProperty("line.separator");
                        // With a station name, the title is the item title, two line separators
                        // and the name. An empty name keeps the item title alone.
                        trackInfoTitle = shoutcastInfo.getName().length() > 0 ? item.title + lineBreak + lineBreak + shoutcastInfo.getName() : item.title;
                        int resId = shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(resId);
                        // One line each for status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, joined by the platform line separator.
                        trackInfoShoutcast =
                                status + lineBreak +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineBreak +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineBreak +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineBreak +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views, so they must be set before this call.
                    showDialog(2);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Blanks the track info of the last item, so none of it shows for the next one.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * onPrepareDialog fills the info dialog's views from the fields. Here the new content is
     * scrolled back to its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup, as showTrackInfo does: no task runs and no item waits for its info.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // hands the given playlist to the service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a bound service and a non-null new playlist. When the service plays a
        // different playlist, it is left untouched and keeps its own list.
        if(audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds the activity's current playlist object, the new list is
                // handed over as it is. Otherwise the service's current track is first carried
                // into the new playlist.
                if(!servicePlaylist.isSameObject(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URL. Example: service index 4 no longer holds the current
                    // item, which sits at 2 in the new list, so index 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that hasIndex rejects, such as -1, leaves the new playlist's own
                    // current index.
                    if(newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before the handover.
                newPlaylist.playerState = audioService.getState();
            }
            // Hands over the new playlist and resets the service's retry count. This also runs
            // when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is nonempty and the file at the
     * service's cache path exists.
     */
    private boolean hasCacheFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * Colors the shuffle button: active for SHUFFLE, inactive otherwise. Only the sequential case
     * sets the drawable, so SHUFFLE keeps the icon the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // set indicator UI
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            final int color;
            switch(shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
        // set mode
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                playlist.reshuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that already has the same tracks as the activity's playlist is
                // not reshuffled again here; its mode field is still updated.
                if((playlist == null) || (!servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.reshuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save new mode
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The stored name is what loadSavedShuffleMode parses back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(shuffleMessage != null && shuffleMessage.length() > 0) {
            showToast(shuffleMessage);
        }
    }

    /**
     * Picks the repeat icon and color: the single-track icon for ONE_TRACK, the plain icon
     * otherwise, and the active color unless OFF. The filter applied after the switch replaces any
     * filter set inside a case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // set indicator UI
        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            int color;
            switch(repeatMode) {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeHelper.getThemeColor(Audio553356.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                // Any other mode gets the plain icon and the inactive color, and returns before
                // the final filter.
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service, sets it on the playlist, redraws, then stores it under
     * REPEAT_MODE, which getRepeatMode reads before either of them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
        if(audioService != null) {
            // notify service if available
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            // set mode
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save new mode
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the dialog being cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows and play hides only while the service plays this activity's playlist. In every
     * other case, including playback of another playlist, play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the URL differs from lastBadUrl. A null URL never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used when the app may not write system settings. After OK it opens the system screen for
     * this package with request code 50, and onActivityResult continues with the storage step if
     * access was given. Any other button, or cancelling, clears the pending code and index.
     */
    private void requestSettingsPermissionAndSet(int reqCode, int index) {

        pendingRequestCode = reqCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenrizo.dhevyreggaecover"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                    }
                });
    }
    /**
     * One Toast is reused, so a new message replaces the text of one still showing. Null or empty
     * messages are ignored.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Works out the two control colors and applies them. overrideColor wins unless it is -1;
     * otherwise the toolbar theme's text color is used when that theme resolves. inactiveColor is
     * a dimmed activeColor when a toolbar theme exists, else the same color. Transport buttons,
     * title and times get the active color; shuffle and repeat start inactive until their update
     * methods recolor them.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor != -1) {
            activeColor = overrideColor;
        }
        else {
            int toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                activeColor = ThemeHelper.getTextColor(ThemeHelper.getThemedContext(this, toolbarTheme));
            }
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeHelper.getDimmedColor(ThemeHelper.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: mounted storage, a playlist, an item at index, not a live stream,
     * and, for ringtones only, a device with a phone type. Each failure shows a long toast.
     * Success hands the item, the playlist folder and the type to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if(playlist != null){
                final AudioItem item = playlist.hasIndex(index) ? playlist.getItem(index) : null;
                if(item != null){
                    if(item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        } 
    }

    /**
     * Label used in the failure toasts. Types other than the three RingtoneManager constants
     * throw; the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        final int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(res);
    }

    /**
     * Moves the playlist's current index to index. Only if the adapter has an item there and the
     * service is bound does it hand over the playlist and send a play intent carrying the index;
     * otherwise only the index moves.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
        // The item comes from the adapter, so nothing plays before the list has an adapter.
        final AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        // The service takes this playlist, with its retry count and auto-resume reset, before the
        // play request carries the chosen index.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            // Without a live connection, the play intent also serves as the bind intent and
            // onServiceConnected redraws. A bound service is redrawn at once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text even without a view; onSaveInstanceState stores it and
     * refreshPlaybackUi compares with it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts a fresh expansion. It builds a playlist from the path and the saved modes, passes it
     * through the manager's static setCurrentPlaylist, and sends the resource array ids and the
     * file name so the manager can expand it and then save it. PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        // download playlist files and create expanded playlist
        final Intent expandIntent = new Intent("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553356_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio553356/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio553356_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553356_track_files);
        expandIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553356_track_titles);
        expandIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553356_track_descriptions);
        expandIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553356_track_types);
        expandIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILENAME", "Audio553356_playlist.json");
        expandIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
    
    /**
     * Shows playlist in the list and scrolls to the saved position. With a playlist and a bound
     * service, it then starts any pending auto-play or refresh playback.
     */
    private void refreshList() {

        if(trackList == null) {
            return;
        }

        if(trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553356));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null) {
            // Auto-play only starts if the service is stopped, or paused on a different playlist. In
            // every other case autoPlayTrack is still cleared, so it never fires later.
            if(autoPlayTrack >= 0) {
                final boolean bIsSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // Example: with the service paused on another playlist and autoPlayTrack 3, track
                // 3 plays. With the service playing anything, playback continues and the index is
                // dropped.
                if(audioService.isStopped() || (audioService.isPaused() && !bIsSamePlaylist)) {
                    playTrack(autoPlayTrack); // begin playback
                }
                autoPlayTrack = -1;
            }
            else if(pendingRefresh) {
                final boolean bIsSamePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !bIsSamePlaylist)) {
                    playTrack(0); // begin playback
                }
            }
            else {
                // Nothing is pending, so the method returns without touching pendingRefresh.
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a named file, apart from the getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenrizo.dhevyreggaecover.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode returns OFF when nothing is stored and null
     * only when getPrefs gives null; only then are the playlist, the service and finally OFF
     * consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode savedRepeatMode = loadSavedRepeatMode();
        if(savedRepeatMode != null){
            repeatMode = savedRepeatMode;
        }
        else {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode savedShuffleMode = loadSavedShuffleMode();
        if(savedShuffleMode != null){
            shuffleMode = savedShuffleMode;
        }
        else {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final Playlist.RepeatMode repeatMode;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant; setRepeatMode writes only name() values.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final Playlist.ShuffleMode shuffleMode;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // Same parsing as for repeat: setShuffleMode stores name() values, and any other
            // string would make valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition under listIndex, or to 0 when nothing is
     * stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            final int listPos = prefs.getInt("listIndex", 0);
            if(listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listPos);
            }
        }
    }

    private void saveListPosition() {
        if(listLayoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, returned when no row is fully
            // visible, becomes 0. The player state name and current index are written with it when
            // a playlist exists.
            int positionIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            int listPos = positionIndex == RecyclerView.NO_POSITION ? 0 : positionIndex;
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listPos);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's current playlist passes isSamePlaylist against the
        // activity's; most controls act on the service only in this case.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
    }

    private boolean canWriteSettings() {
        boolean haveSettingsPermission = false;
        // Before Android M, writing system settings needs no runtime grant, so it counts as
        // allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveSettingsPermission = Settings.System.canWrite(this);
        }
        else {
            haveSettingsPermission = true;
        }
        return haveSettingsPermission;
    }

    private boolean canSetRingtone() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a device reporting PHONE_TYPE_NONE is refused; a missing TelephonyManager counts as
        // capable.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        // Check that external storage is available
        boolean isExternalStorageAvailable = false;

        // Check for available external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isExternalStorageAvailable = true;
        }
        return isExternalStorageAvailable;
    }

    /**
     * With the refresh item present, shows the progress layout as its action view. Otherwise it
     * sets startProgressWhenReady, so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Gives the refresh item back its plain look and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the service. The controls are
     * live only while the service plays this playlist; otherwise everything shows the idle state
     * with the no_track title.
     */
    private void refreshPlaybackUi() {
        // update progress
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, nothing was shown, or the no_track text is showing, so a broadcast
                    // text or an error message stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        // The one-second progress loop starts only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. A user drag seeks only while this
                // playlist plays, and the current-time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The idle state also stops the blink and redraws every row.
                resetBlink();
                {
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the save
     * intent, which names the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.action.SAVE", null, this, Audio553356_PlaylistManager.class);
        saveIntent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILENAME", "Audio553356_playlist.json");
        Audio553356_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void resetBlink() {
        // Acts only once the time view is cached; the label is forced visible because a blink may
        // have left it hidden.
        if(blinkHandler != null && currentTimeView != null) {
            blinkHandler.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Activity handlers and callbacks */

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop go to the service
     * through startService with the service's own action names. Prev and next move only the local
     * index when the service plays something else.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // start playing
            if (audioService != null) {
                // Play hands this activity's playlist to the service every time and plays its
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                // analytics event name and title; results are not used
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // pause playing
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            // stop playback
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // skip to previous track
            if (isPlayingThisPlaylist()) {
                // isPlayingThisPlaylist has already ensured that audioService is not null here.
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                // When this playlist is not playing, only the highlighted track moves and the rows
                // redraw; nothing starts.
                playlist.previousTrack();
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // skip to next track
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // shuffle option
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // repeat option
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters the three receivers and drops cached views, so
     * onStart can redo each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        // if displaying (or displayed) playlist, make sure it is saved
        if(playlistExpandable && !Audio553356_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) also interrupts the worker; the sync loops stop at their next
            // isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight, or one whose service disconnected, is unbound too.
        if(serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheConnected) {
            this.unbindService(cacheConnection);
            cacheConnected = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so that setTrackTitle, the receivers and refreshPlaybackUi look
        // them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists reload nothing here, and neither does a status other than
        // EXPANDED or SAVED.
        if(playlistExpandable) {
            AdHelper.refreshAd();

            // check for playlist existence and reload if available and not expired
            final PlaylistStatus plStatus = Audio553356_PlaylistManager.readStatus(this);
            // if expanded, expand again
            if(plStatus == PlaylistStatus.EXPANDED) {
                // An expanded but unsaved playlist is expanded again instead of loaded. A saved
                // one is reloaded if it is younger than 24 hours.
                expandPlaylist();
                return;
            }
            // if saved, need to load
            if(plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels a running track info lookup, clears the pending item and drops the service reference
     * before the base class finishes.
     */
    @Override
    public void onDestroy() {

        // cancel pending track info lookup
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown during a lookup; other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // custom dialog - Track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, which onSaveInstanceState
                        // stores and onCreate uses to choose the load age.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

            case 3: { // custom dialog - progress
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and clears the pending
                        // item; with no task running, nothing else happens here.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the trackInfo fields into the views. For id 3
     * it starts the lookup for pendingTrackItem, so each showDialog(3) begins a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {

            case 2:
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its field is nonempty, and hides all three otherwise.
                // The title falls back to track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View textDivider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textDivider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textDivider = trackInfoView.findViewById(R.id.year_line);
                    textView =  (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textDivider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is 0 for new info and the saved offset after a
                                // restore.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textDivider != null) {
                            textDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;

            case 3:
                if(pendingTrackItem != null) {
                    if (pendingTrackItem.source.isLive()) {
                        // A live stream's URL is fetched only if it differs from lastBadUrl. A
                        // URL that is the same as lastBadUrl gets the info dialog straight away
                        // with empty Shoutcast data.
                        if (isNewUrl(pendingTrackItem.url)) {
                            final AudioItem item = pendingTrackItem;
                            // The stream lookup runs in TrackInfoFetcher with the item's URL;
                            // trackInfoTask is set first so the progress dialog and onDestroy can
                            // cancel it.
                            final Audio553356_StreamInfoListener callback = new Audio553356_StreamInfoListener(this, item);
                            final TrackInfoFetcher urlTask = new TrackInfoFetcher(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.url);
                        }
                        else {
                            showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingTrackItem;
                        final Audio553356_MetadataListener callback = new Audio553356_MetadataListener(this, item);
                        // Non-live items read their tags through one metadata listener, either
                        // from a packaged asset or from the item's URL.
                        if (item.isLocalAsset()) {
                            TrackInfoAssetTask localTask = new TrackInfoAssetTask(callback);
                            trackInfoTask = localTask;
                            try {
                                String path = item.url;
                                // An asset sits under the playlist folder when one is set: folder
                                // "music" and url "a.mp3" open "music/a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                localTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, no task is left running. The
                                // pending item is cleared and the info is posted without tags.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio553356_NoMetadataRunnable(this, item));
                                }
                            }
                        } else {
                            TrackInfoFileTask fileTask = new TrackInfoFileTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.url);
                        }
                    }
                }
                else if(handler != null) {
                    // With no pending item, for example after a restore that lost it, the
                    // error runnable is posted.
                    handler.post(new Audio553356_TrackInfoErrorRunnable(this));
                }
            break;
        }
    }
    

    /**
     * Reconciles the cache entries of every playlist item with the files on disk and with the
     * player, on a worker thread. It returns true when any entry changed, so onPostExecute can
     * redraw the list, and it reads the owner's fields from that worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553356 owner;
        @Override protected final Object doInBackground(Object[] params) {
            boolean bUpdated = false;
            if(owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if(owner.audioService != null) {
                    final boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getCurrentPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and the status
                    // sync below also requires isSamePlaylist.
                    final AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            final String streamUrl = item.url;
                            boolean bIsCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(streamUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(streamUrl);
                                // Cached entries keep their flag only while caching is on and the
                                // cache file still exists on disk. Otherwise the flag is cleared
                                // and the list is marked for a redraw.
                                if (cacheItem.cached) {
                                    if(!(cacheEnabled && owner.hasCacheFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(streamUrl, false);
                                        bUpdated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Any other DOWNLOADED entry gets its flag set when caching is on
                                    // with its file present. Otherwise it drops back to NONE, so a
                                    // missing file is never reported as downloaded.
                                    if(cacheEnabled && owner.hasCacheFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(streamUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(streamUrl, CacheItem.Status.NONE);
                                    }
                                    bUpdated = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // A QUEUED entry goes to download only while downloads are allowed,
                                // and only for cacheable, non-live items, because a live stream
                                // cannot be cached as a file.
                                if(downloadAllowed && (status == CacheItem.Status.QUEUED)) {
                                    if(item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isSamePlaylist || !bIsCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(streamUrl, CacheItem.Status.STOPPED);
                                    bUpdated = true;
                                }

                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other player state leaves the
                            // entry as it is.
                            if(isSamePlaylist && bIsCurrentItem) {
                                // sync status
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(streamUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(streamUrl, CacheItem.Status.PLAYING);
                                    }
                                    bUpdated = true;
                                } else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(streamUrl, CacheItem.Status.PAUSED);
                                    bUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player there is no current item, so only the cached and
                    // download checks run.
                    final int size = owner.playlist.size();
                    // Runs the same cached and DOWNLOADED checks, without starting queued
                    // downloads or syncing status.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if(item != null) {
                            final String streamUrl = item.url;
                            if (owner.audioCacheService.hasItem(streamUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(streamUrl);
                                if (cacheItem.cached) {
                                    if(!(cacheEnabled && owner.hasCacheFile(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(streamUrl, false);
                                        bUpdated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(cacheEnabled && owner.hasCacheFile(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(streamUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(streamUrl, CacheItem.Status.NONE);
                                    }
                                    bUpdated = true;
                                }

                            }
                        }
                    }
                }

            }
            return bUpdated;
        }

        @Override protected final void onPostExecute(Object result) {
            // No redraw after cancellation or when nothing changed.
            boolean bUpdated = (Boolean)result;
            if(!isCancelled() && bUpdated) {
                if(owner.trackList != null) {
                    final RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected final void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    
    
    /**
     * Updates the controls from AudioService broadcasts, but ignores every action while the
     * service is on a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.zenrizo.dhevyreggaecover.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.STATE");
                intent.getIntExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch(state) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }                        
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // clear status text if playing text
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and resets progress to 0:00 before
                    // the track plays.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing redraws everything, which also restarts the one-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Paused blinks the current time until a later state calls resetBlink.
                        updatePlayPauseButtons(false);
                        if(blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their playback marks match the service.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zenrizo.dhevyreggaecover.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.zenrizo.dhevyreggaecover.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if("com.zenrizo.dhevyreggaecover.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A nonempty text arriving while the service is
                // stopped and something other than no_track is showing becomes empty.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.zenrizo.dhevyreggaecover.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.zenrizo.dhevyreggaecover.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.ERROR_MESSAGE");
                // The error text replaces the title; an error without a message leaves the title
                // unchanged.
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.zenrizo.dhevyreggaecover.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's results. Loaded and expanded playlists replace the activity's
     * playlist, keep the current modes and go to the service; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; a service without a playlist counts as current.
                final boolean bIsCurrent = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new playlist takes the saved modes in
                // place of its own.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio553356_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio553356.this.playlist = playlist;
                    Audio553356.this.playlist.repeatMode = repeatMode;
                    Audio553356.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over; refreshList
                    // may then start a pending auto-play.
                    syncServicePlaylist(Audio553356.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is handed back to the manager and saved to the
                    // same file.
                    savePlaylist();
                    // A current service receives the playlist again with its retry count set to 0.
                    if (bIsCurrent) {
                        audioService.setPlaylist(Audio553356.this.playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink for a paused playback of this playlist.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is expanded from the resources instead.
                expandPlaylist();
            }
            else if("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without the save (the expand intent already
                // asked for one) and without the redraw and blink; the spinner stops in every
                // case.
                final boolean bIsCurrent = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio553356_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio553356.this.playlist = playlist;
                    Audio553356.this.playlist.repeatMode = repeatMode;
                    Audio553356.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio553356.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (bIsCurrent) {
                        audioService.setPlaylist(Audio553356.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.zenrizo.dhevyreggaecover.Audio553356.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // Only ERROR_EXPANDING is acted on, by stopping the spinner. A status name
                    // that is not a PlaylistStatus constant makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the lookup item, lastBadUrl, the dialog flag and contents, the refresh flags and
        // the title under the keys onCreate reads back.
        super.onSaveInstanceState(outState);

        // save dialogs
        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is stored and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the track's menu. The group id names the action and the item id carries trackIndex,
     * which onContextItemSelected reads back. Feature flags and the player and cache state decide
     * which entries appear.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        // set menu items
        if (playlist != null && playlist.hasIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A missing item gets a generic header and no info entry, but the sound and share
                // entries may still appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone type; the notification and alarm
            // entries do not.
            if(ringtoneEnabled && canSetRingtone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered where onContextItemSelected can act on this track.
            if(item != null && item.isCacheable() && !item.source.isLive()) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            // Without an item or a bound cache service the status counts as NONE, so no cancel
            // entry is added.
            final CacheItem.Status cacheStatus = item != null && audioCacheService != null ? audioCacheService.getItem(item.url).status : CacheItem.Status.NONE;
            if(cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            // isCurrent needs this playlist on the service with trackIndex as its current index;
            // pause also needs playback running and stop needs it not stopped.
            final boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(trackIndex);
            if(isCurrent && audioService.isPlaying()) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            if(isCurrent && !audioService.isStopped()) {
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current track, or for any track when the cache service
            // can reset its stored progress.
            if(audioService != null && (isCurrent || audioCacheService != null)) {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }
            if(item != null && audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Saves the list position and track state each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override public void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if(index < 0) {
            return;
        }
        playTrack(index);

        // analytics event name and title; results are not used
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Inflates the options menu, shows or removes share and refresh by their flags, and starts a
     * spinner that was requested before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. If access is now given and a
        // request is pending, the storage step follows with the same code and index; otherwise the
        // pending request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the matching sound on a grant; a denial or an empty result sets
        // nothing. The pending values are cleared after every answer, including codes passed to
        // the base class.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index from onCreateTrackContextMenu, and -1 marks items not
        // built there. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 play and
        // manage downloads; unknown groups go to the base class.
        final int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        final PendingIntent onFinishIntent;
        switch(item.getGroupId()) {
            case 1:
                // set ringtone
                if(ringtoneEnabled) {
                    // A sound first needs write-settings access, then the storage permission; the
                    // same code 1, 2 or 3 follows the request through both steps.
                    if(canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    }
                    else {
                        requestSettingsPermissionAndSet(1, index);
                    }
                }
                break;

            case 2:
                // set notification
                if(notificationSoundEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    }
                    else {
                        requestSettingsPermissionAndSet(2, index);
                    }
                }
                break;
            case 3:
                // set alarm
                if(alarmSoundEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    }
                    else {
                        requestSettingsPermissionAndSet(3, index);
                    }
                }
                break;
            case 4:
                // share track link
                if(shareEnabled) {
                    if(playlist != null) {
                        final AudioItem shareItem = playlist.getItem(index);
                        if(shareItem != null) {
                            String shareText = buildShareText(shareItem);
                            // An empty share text falls back to listening to the app name.
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // show track info
                if(playlist != null) {
                    AudioItem localItem = playlist.getItem(index);
                    if(localItem != null) {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog starts the lookup for it.
                        pendingTrackItem = localItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // cache and autoplay
                if(playlist != null) {
                    final AudioItem caItem = playlist.getItem(index);
                    if(caItem != null) {
                        if(caItem.isCacheable() && !caItem.source.isLive()) {
                            // set pending result with autoplay
                            final int reqCode = RequestCodes.next();
                            final Playlist localPlaylist = playlist;
                            final String title = caItem.title;
                            final Intent playIntent = new Intent("com.zenrizo.dhevyreggaecover.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);
                            if(localPlaylist != null) {
                                playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_MANAGER_PREFIX", Audio553356_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio553356_PlaylistManager.createLoadIntent(this, "Audio553356_playlist.json");
                            playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            onFinishIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                            if(onFinishIntent != null) {
                                // The download goes through the bound cache service when
                                // connected; otherwise a DOWNLOAD intent with autoplay set starts
                                // it.
                                if(audioCacheService != null) {
                                    audioCacheService.download(caItem.url, false, true, onFinishIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", caItem.url);
                                    downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY_INTENT", onFinishIntent);
                                    startService(downloadIntent);
                                }
                                // analytics event name and title; results are not used
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // cache
                if(playlist != null) {
                    final AudioItem caItem = playlist.getItem(index);
                    if(caItem != null) {
                        if(caItem.isCacheable() && !caItem.source.isLive()) {
                            // A plain download without autoplay, either through the bound service
                            // or through a DOWNLOAD intent.
                            if(audioCacheService != null) {
                                audioCacheService.download(caItem.url);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", caItem.url);
                                downloadIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if(playlist != null && audioCacheService != null) {
                    final AudioItem flagItem = playlist.getItem(index);
                    if(flagItem != null) {
                        audioCacheService.cancelDownload(flagItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the track; the menu builder adds only 14.
            case 14:
            case 15:
                // play
                playTrack(index);

                // analytics event name and title; results are not used
                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause, stop and reset only act when this playlist is the one playing and the index
            // passes isCurrentIndex. Otherwise the item is handled without acting on playback.
            case 16:
                // pause
                if(audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index))) {
                    // reset the retry count and auto-resume
                    audioService.retryCount = 0;
                    // Both are reset before the pause or stop request is sent.
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if(audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index))) {
                    // reset the retry count and auto-resume
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // reset
                if (audioService != null && playlist != null) {
                    // The current track seeks to 0 at once and its stored progress is reset. Any
                    // other track only has its stored progress reset, which needs the cache
                    // service. Rows redraw only when a reset happened.
                    boolean bReset = false;
                    if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
                        // immediately set track to beginning
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        bReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        bReset = true;
                    }
                    if (bReset) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete cache
                if(playlist != null) {
                    // Deletes the download through the bound service, or through a DELETE intent
                    // naming the URL.
                    final AudioItem caItem = playlist.getItem(index);
                    if(caItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteItem(caItem.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", caItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Refresh, share, stop, goto_current_track and the repeat choices with a playlist count as
     * handled. Anything else also reaches the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The position is saved before expanding, so refreshList can scroll back to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                // analytics event name and title; results are not used
                getEventName();
                getActivityTitleForAnalytics();
                bHandled = true;
                break;

            case R.id.share:
                String shareDetail = "";
                // With a track on the service, the text uses its title (unless it is no_track)
                // plus the URL of a shareable current item. Otherwise the playlist's current item
                // goes through buildShareText.
                if(audioService != null && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareDetail = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(shareDetail.length() > 0) {
                            shareDetail += " ";
                        }
                        shareDetail += currentItem.url;
                    }
                }
                else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        shareDetail = buildShareText(playlist.getCurrent());
                    }
                }
                if(shareDetail.length() == 0) {
                    shareDetail = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareDetail);
                startActivity(intent);

                bHandled = true;
                break;

            case R.id.shuffle_mode_off: {
                // The shuffle choices leave bHandled false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off:
                // The repeat choices need a playlist; without one they fall through to the base
                // class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;

            case R.id.stop:
                if(audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                bHandled = true;
                break;

            case R.id.goto_current_track:
                // Only shows the no_current_track toast; the list is not moved.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
        }
        return bHandled || super.onOptionsItemSelected(item);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes before the menu
        // opens.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                final int shuffleRes = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(shuffleRes);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int repeatRes = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                        repeatRes = R.id.repeat_mode_off;
                    break;
                    case ALL_TRACKS:
                        repeatRes = R.id.repeat_mode_all;
                    break;
                    case ONE_TRACK:
                        repeatRes = R.id.repeat_mode_single;
                    break;
                }
                MenuItem subItem = subMenu.findItem(repeatRes);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
