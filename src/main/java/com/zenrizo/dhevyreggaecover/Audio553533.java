/*
 * Shows one playlist of audio tracks, lets the user play them through a bound AudioService, and
 * offers per-track actions: setting a ringtone, sharing, showing track info, and downloading to a
 * cache. onCreate either builds the playlist straight from resource arrays or asks the
 * Audio553533_PlaylistManager service to load or expand it. That service answers by local
 * broadcast, and the playlist itself travels through its static current-playlist slot. onStart
 * binds the audio and cache services and registers the broadcast receivers, and onStop undoes each
 * of these. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's playlist and the service's playlist, so the two stay in step.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the music control buttons and as the adapter's listener for taps
 * and long-press menus on rows. The playlist, audioService and audioCacheService fields are the
 * shared state that almost every method reads, and each method checks them for null first, because
 * the services arrive asynchronously after binding.
 */
public class Audio553533 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectedListener, PlaylistAdapter.TrackMenuListener {

	private static boolean		loggingEnabled	= true;
	/**
	 * A single static checker shared by every instance of this activity and consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker	parentChecker			= new AndromoActivity.ParentChecker();

	private int toolbarColor;

    /**
     * -1 means not looked up yet. onCreate resolves it once through AppInfo.getNameResId, and the
     * share paths use it for their fallback text naming the app.
     */
    int 	appNameId		= -1;

    // Status text
    private String			statusText;

	// Services and receivers
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the boolean returned by bindService. It stays false when the cache service cannot be
	 * bound, so onStop only unbinds a connection that was really made.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver		playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created and started by cacheConnection each time the cache service connects. onStop cancels
	 * it and sets this back to null, and its loops check isCancelled so they stop early.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;
	/**
	 * These fields back the track-info dialog (id 2). onPrepareDialog copies them into the views,
	 * and they are written to the saved-state bundle so the dialog can be rebuilt after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When non-null, a metadata lookup for this item is in progress or about to start. Because it
	 * is saved in the bundle, onCreate can tell that a lookup was interrupted and load the
	 * playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, if any. It is kept so that cancelling the wait dialog or destroying
	 * the activity can cancel the task.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared against a live stream's URI by differsFromLastBadUrl to decide whether the lookup
	 * is skipped. It is volatile so reads from other threads see the latest write, and it is
	 * persisted under its own bundle key.
	 */
	volatile String lastBadUrl;

	/**
	 * Computed from the track type and file resource arrays. It chooses between handing loading to
	 * the playlist manager and building the playlist in place, and it decides whether onRestart
	 * and onStop talk to the manager at all.
	 */
	private boolean			playlistExpandable;
	/**
	 * When true, refreshAdapter and onServiceConnected start track 0 once both a playlist and the
	 * service exist. Each of them clears the flag after the attempt.
	 */
	private boolean			autoPlayFirst;
	/**
	 * Set to true when the framework asks for a retained non-configuration instance, and set back
	 * to false in onPause.
	 */
	private boolean			retainingInstance;

	// UI views
	protected RecyclerView		recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu starts the spinner once refreshMenuItem is available, and the flag
	 * survives recreation through the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and showTrackInfo sets it just before showDialog(2).
	 */
	boolean showingTrackInfo;

	// Active playlist
	private Playlist playlist;

	/**
	 * The pending action code (1 ringtone, 2 notification, 3 alarm) and the track index, held
	 * across the permission prompts and the system settings screen. -1 in either field means no
	 * action is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionIndex = -1;
	private AudioCacheApi			audioCacheApi;

	// Player
	private PlayerType playerType = PlayerType.STREAM;

	// UI
	private Toast toast = null;
    /**
     * These stay at the default tint until applyThemeColors derives them from the toolbar theme or
     * the swatch text colour. primaryColor marks active controls, and accentColor is the dimmed
     * tint for inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag switches on both the matching context-menu entry and the action in
     * onContextItemSelected. They start true and no code in this class turns them off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean progressLabelVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Background
     * lookups post their results through it so the views are touched on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static final String		EVENT_TYPE	= "Audio";

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_TYPE;
	}

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request code used by requestWriteSettingsPermission. If the user allowed
		// writing system settings, the pending sound action continues to the storage-permission
		// step. Otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionIndex != -1)
				{
					requestPermissionAndSet(pendingRequestCode, pendingPermissionIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the answer there is
     * always true.
     */
    private boolean canWriteSettings()
	{
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}

	/**
	 * A device without a TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, as
	 * on a device with no phone radio, reports false. This hides the ringtone menu entry and
	 * refuses the ringtone type in setAsSound.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}

		return result;
	}

    private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Runs a chain of checks and shows a toast for the first one that fails: external storage
     * mounted, a playlist present, a valid index, a track that is not live, and telephony when the
     * type is ringtone. Notification and alarm sounds do not need telephony. The file copy and the
     * settings write happen in SetRingtoneService, which receives the item, the playlist folder
     * and the type as extras.
     */
    private void setAsSound(int index, final int ringtoneType)
	{
		// Do we have external storage?
		if (isExternalStorageMounted())
		{
			// Get selected item
			if (playlist != null)
			{
				// The hasIndex guard turns an index of -1, or a stale pendingPermissionIndex, into
				// the "could not get selected item" toast instead of an exception.
				AudioItem selected = playlist.hasIndex(index) ? playlist.getItem(index) : null;

				if (selected != null)
				{
					// Live streams have no file to copy, so they are refused with a message naming
					// the sound type.
					if (selected.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// Set ringtone from service
                        Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Error - could not get selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Error - no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels for messages. Any other value throws
	 * IllegalArgumentException. Every caller in this class passes one of the three types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

    /**
     * OK and Cancel share clickListener, which tells them apart by the which argument. Back or a
     * tap outside the dialog goes to cancelListener. The callers use this to reset the pending
     * request on anything but OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
														   .setMessage(message)
														   .setPositiveButton(android.R.string.ok, clickListener)
														   .setNegativeButton(android.R.string.cancel, clickListener)
														   .setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    /**
     * The type doubles as the permission request code, so onRequestPermissionsResult can map the
     * answer back to ringtone (1), notification (2) or alarm (3). The pending fields are stored
     * first because the dialog callbacks and the asynchronous permission result have no other way
     * to know the track index. When the permission is already granted, the action runs at once and
     * the pending state is cleared.
     */
    private void requestPermissionAndSet(final int type, final int index)
	{
		pendingRequestCode = type;
		pendingPermissionIndex = index;

		// Check for write external storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user first; the permission is requested
				// only if the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Reads pendingRequestCode, which still equals type unless
										// another request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio553533.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// A type outside 1 to 3 matches no case and sets nothing, but the pending state is
			// still cleared below.
			switch (type)
			{
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPermissionIndex = -1;
		}
	}

    /**
     * An empty grantResults array means the request was interrupted, so it is treated as a denial.
     * The pending state is cleared after every outcome, including codes handed to the base class.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The result carries no track index, so it comes from pendingPermissionIndex
					// saved in requestPermissionAndSet.
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared only after the action above has read pendingPermissionIndex.
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

    /**
     * Stores the pending action, explains the need, then opens the system write-settings page for
     * this package. The answer returns to onActivityResult with request code 50, which continues
     * into requestPermissionAndSet using these same pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRequestCode = type;
		pendingPermissionIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" URI makes the settings screen open on this app's
								// own entry.
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

    /**
     * Asks the playlist manager service to read the saved JSON playlist file. It answers
     * asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
     * PlaylistManagerReceiver. The max age passed in is 0 while track info is showing or being
     * fetched, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Load playlist
        Intent intent = new Intent("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.action.LOAD", null, this, Audio553533_PlaylistManager.class);
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILENAME", "Audio553533_playlist.json");
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell that carries the current shuffle and repeat modes and the
	 * owner class name, then asks the manager to fill it from the resource arrays and save the
	 * result. The refresh spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist()
	{
		final String playlistPath = "Audio553533/playlist_1";

		// Expand playlist
        Intent intent = new Intent("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553533_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistPath = playlistPath;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = currentPlaylistMode();
		playlistExpander.repeatMode = currentRepeatMode();
		// The owner is this activity's class name, so a built playlist records which activity
		// created it.
		playlistExpander.owner = getClass().getName();

		// The playlist travels through the static Audio553533_PlaylistManager.setCurrentPlaylist, not as
		// an intent extra, so it is set before startService.
		Audio553533_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553533_track_files);
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553533_track_titles);
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553533_track_descriptions);
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553533_track_types);
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILENAME", "Audio553533_playlist.json");
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// If the menu is not built yet, this only sets startProgressWhenReady.
		startRefreshProgress();
	}

	/**
	 * Like expandPlaylist, this hands the playlist over through the static slot, so the static
	 * slot must be set before startService.
	 */
	private void savePlaylistFile()
	{
		// Save playlist
        Intent intent = new Intent("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.action.SAVE", null, this, Audio553533_PlaylistManager.class);
		intent.putExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.FILENAME", "Audio553533_playlist.json");
		Audio553533_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * The spinner replaces the refresh item's action view. With no menu yet, the request is
     * deferred to onCreateOptionsMenu through startProgressWhenReady.
     */
    private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

    private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * A named preference file holds the shuffle and repeat modes. Scroll position and player state
	 * go instead to the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs()
	{
        String userPreferences = "com.zenrizo.dhevyreggaecover.AudioActivity";
        return this.getSharedPreferences(userPreferences, Context.MODE_PRIVATE);
	}

    /**
     * The stored preference wins. Because readRepeatPref supplies OFF as its default, it returns
     * null only when getPrefs returns null, and only then does the fallback order apply: the
     * activity's playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readRepeatPref();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

    private Playlist.ShuffleMode currentPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = readPlaylistModePref();

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

    /**
     * The stored value is an enum name written by setRepeatMode with name(), so valueOf reads it
     * back. A value that matches no constant would throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPref()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}

		return result;
	}

    private Playlist.ShuffleMode readPlaylistModePref()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			result = Playlist.ShuffleMode.valueOf(name);
		}

		return result;
	}

	//*********************************************
	// Scroll position methods
	//*********************************************

    private void restoreScrollPosition()
	{
		// Reads the row index that saveScrollPosition stored, defaulting to 0, and scrolls there.
		// It does nothing if the layout manager is not set up yet.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

    /**
     * Stores the first fully visible row. NO_POSITION, for example when the list is empty or no
     * row fits completely, is stored as 0. The player state name and current track index are
     * stored with it. commit writes synchronously, so the values are on disk before onPause
     * returns or before a refresh replaces the playlist.
     */
    private void saveScrollPosition()
	{
		int index;

		// Get list index
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			// Save index
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						String state = playlist.playerState.name();
						editor.putString("playerState", state);

						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					// commit rather than apply, so the write has finished when this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	//*********************************************
	// UI methods
	//*********************************************

    private void showToast(String message)
	{
		// A single Toast is reused, so quick successive messages replace each other instead of
		// queuing. Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist considers equal
     * to this one. It gates the service broadcasts, the prev and next buttons, seeking and the
     * pause button.
     */
    private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
	}

    /**
     * False without a bound cache service or for a null or empty name. Otherwise it checks that
     * the file exists at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

    private void setCurrentTime(String text)
	{
		// The view is looked up lazily because onStop and playTrack clear the cached references.
		// The same pattern is used for the total time and title views.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

    private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

    /**
     * statusText is kept even when no view is found. Other code compares it with the "no track"
     * string, and it is saved in the bundle to restore the title after recreation.
     */
    private void setTrackTitle(String title)
	{
		// Save status
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

    /**
     * Appends album, artist and year that are present in parentheses, then the URL for shareable
     * tracks, and wraps the whole in the listening_to template. Example: title "T", no album,
     * artist "A", year "Y", not shareable gives "T (A, Y)". A track with no title uses its URL
     * alone, and a null track or an empty URL leaves an empty argument.
     */
    private String buildNowPlayingText(AudioItem track)
	{
		String result = "";

		if (track != null)
		{
			String title = track.title;

			if (title != null && title.length() > 0)
			{
				// Get album, artist and year, and put them at the end
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Album, artist and year in parentheses
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// Add URL at end
				if (track.isShareable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					// The URL goes after the parentheses, separated by one space.
					title += track.url;
				}

				result = title;
			}
			else
			{
				String uri = track.url;
				if (uri != null && uri.length() > 0)
				{
					result = track.url;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, reshuffling each for
     * SHUFFLE, then updates the icon, stores the preference and shows the optional toast. The
     * service's copy is reshuffled only when its tracks differ from the activity's playlist, which
     * was just reshuffled. When the two hold the same tracks, a second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Set activity playlist instance mode
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.reshuffle();
			}
		}

		// Set shared playlist instance mode
		Playlist sharedPlaylist = null;

		if (audioService != null)
		{
			sharedPlaylist = audioService.getCurrentPlaylist();
		}

		if (sharedPlaylist != null)
		{
			sharedPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no activity playlist there is nothing to compare against, so the service's
				// list is always reshuffled.
				boolean shouldShuffle = (playlist != null) ? !sharedPlaylist.hasSameTracks(playlist) : true;

				if (shouldShuffle)
				{
					sharedPlaylist.reshuffle();
				}
			}
		}

		// Update icons
		updateShuffleIndicator(mode);

		// Save preference
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show message
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Sequential mode shows the shuffle icon in the dimmed accent colour. Shuffle mode tints it
     * with primaryColor. Any unexpected value falls into the sequential branch through default.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null)
		{
			switch (playlistMode)
			{
				default:
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * The service takes the mode through its setter, while the activity's playlist field is
     * assigned directly. The mode is then stored as an enum name that readRepeatPref can read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set shared playlist instance mode
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Set activity playlist instance mode
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update icons
		updateRepeatIndicator(repeatMode);

		// Save preference
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show message
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * OFF and ALL_TRACKS share one icon and are told apart by colour (accent versus primary).
     * ONE_TRACK switches to the repeat-one icon. An unexpected value falls into OFF through
     * default.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null)
		{
			switch (repeatMode)
			{
				default:
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
    private void restoreServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds no playlist, the new one is installed as it is. If the service
		// holds a different playlist (isSamePlaylist false), the method returns without touching
		// the service. In every other case the player state is copied over before setPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getCurrentPlaylist();

			if (currentPlaylist != null)
			{
				Playlist.checkConsistency();

				// When the service already holds this very object, index and state are already
				// shared, so only the player state is copied.
				if (!currentPlaylist.isSameObject(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Get track index in the service playlist
					int index = currentPlaylist.getCurrentIndex();

					// The service's index is kept when the item at that index is still the
					// service's current item. Otherwise the current item is searched for in the
					// new list, first as an item and then by its URL. Example: service index 2 no
					// longer matches, the item is found at 4, so the new list's cursor moves to 4.
					// If it is not found, the index is -1, hasIndex fails, and the new list keeps
					// its own cursor.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null)
						{
							// Find track in new playlist
							index = newPlaylist.indexOf(currentTrack);

							if (index == -1)
							{
								// Find URI in new playlist
								index = newPlaylist.indexOf(currentTrack.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// Set current track
					if (newPlaylist.hasIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Carries the service's live player state over to the list that is about to
				// replace the service's current one.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			// Each time this class hands a playlist to the service, it resets the service's retry
			// counter, so the new list starts with a fresh count.
			audioService.retryCount = 0;
		}
	}

	//*********************************************
	// Public methods
	//*********************************************

	@Override
    public final void onTrackSelected(int index)
	{
		// A negative index, such as a position the adapter cannot resolve, is ignored.
		if (index < 0)
		{
			return;
		}

		// Play the track
		playTrack(index);

		String eventType = getEventName();
		String eventActivityName = getActivityTitleForAnalytics();
	}

    /**
     * Each entry's group id is the action and its item id is the track index, which is how
     * onContextItemSelected gets both back. Example: "download" for track 7 is added as group 12,
     * item 7. Entries appear only when the track, the services and the enabled flags allow that
     * action.
     */
    @Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		AudioItem track;

		if (playlist != null && playlist.hasIndex(index))
		{
			track = playlist.getItem(index);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			// Groups 11 to 19 are offered where onContextItemSelected can act on this track.
			if (track != null && track.isCacheable() && !track.source.isLive())
			{
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
			// Without a track or a cache service the status counts as NONE, so the cancel entry is
			// offered only for queued or downloading items.
			CacheItem.Status cacheStatus = track != null && audioCacheService != null ? audioCacheService.getItem(track.url).status : CacheItem.Status.NONE;
			if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
			{
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, index, 0, R.string.audio_context_menu_play);
			// A row counts as current only when the service holds this playlist and the row is the
			// playlist's current index. Pause and stop depend on this.
			boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index);
			if (isCurrent && audioService.isPlaying())
			{
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
			}
			if (isCurrent && !audioService.isStopped())
			{
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			}
			// Restart is offered for the current track, or for any track while the cache service
			// is bound, because then it resets that track's saved progress.
			if (audioService != null && (isCurrent || audioCacheService != null))
			{
				menu.add(18, index, 0, R.string.audio_context_menu_restart);
			}
			if (track != null && audioCacheService != null && audioCacheService.isCached(track.url))
			{
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	//*********************************************
	// AndromoActivity methods
	//*********************************************

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553533_activity_title);
	}

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    /**
     * Class names of the parent activities, taken from a string-array resource.
     */
    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Play hands the activity's playlist to the service and starts it at the current index, or at
     * 0 with no playlist. When the service is playing this playlist, prev and next are forwarded
     * to the service. Otherwise only the activity's cursor moves and the list is redrawn, with no
     * playback. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index is taken from the playlist's cursor, so a row chosen earlier with
					// prev or next is the one that plays.
					intent.putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventType = getEventName();
					String eventActivityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Forwarded only when the service plays this playlist, so the buttons never skip
				// tracks in a list shown by another screen.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previousTrack();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The next state comes from currentPlaylistMode, which reads the preference first,
				// so the toggle follows what was last stored.
				if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (currentRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded lists are taken from the
	 * manager's static slot, get the user's current modes, and are handed to the service.
	 * NOT_LOADED starts an expand, and only an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Restore the player unless the service holds another playlist
				boolean restorePlayer = true;

				// Because && binds tighter than ||, the player is restored unless the service is
				// missing or holds a playlist other than the activity's old one. This is decided
				// before playlist is replaced below.
				if (audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
				{
					restorePlayer = false;
				}

				// Save user's preferences
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode playlistMode = currentPlaylistMode();

				// Loaded - replace the current playlist
				Playlist p = Audio553533_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					// Set new playlist
					playlist = p;

					// Restore user's preferences
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					restoreServicePlaylist(playlist);

					// Update adapter
					refreshAdapter();

					// Set icons
					updateShuffleIndicator(currentPlaylistMode());
					updateRepeatIndicator(currentRepeatMode());

					// Writes the list back through the manager now that it carries the user's
					// modes.
					savePlaylistFile();

					// When the service held no playlist or this same one, it now gets the freshly
					// loaded object.
					if (restorePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						// Blink progress label
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}

            else if ("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Not loaded - expand
				expandPlaylist();
			}

            else if ("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Restore the player unless the service holds another playlist
				boolean restorePlayer = true;

				if (audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
				{
					restorePlayer = false;
				}

				// Save user's preferences
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode playlistMode = currentPlaylistMode();

				// Expanded - replace the current playlist
				Playlist p = Audio553533_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					// Set new playlist
					playlist = p;

					// Restore user's preferences
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					restoreServicePlaylist(playlist);

					// Update adapter
					refreshAdapter();

					// Set icons
					updateShuffleIndicator(currentPlaylistMode());
					updateRepeatIndicator(currentRepeatMode());

					if (restorePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshProgress();
			}

            else if ("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}

            else if ("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.zenrizo.dhevyreggaecover.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    // Only the failure to expand needs handling here, because it must stop the
                    // spinner that expandPlaylist started.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                        {
                            // Do nothing
                            break;
                        }
                    }
                }
            }
		}
	}

	/**
	 * Turns the service's broadcasts into UI updates. Each state change sets the play or pause
	 * button, the seek bar, the time label, the blinking and the title, then redraws the rows so
	 * the active one is marked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about a playlist other than this one are dropped, so another screen's
			// playback does not change these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
  
			if ("com.zenrizo.dhevyreggaecover.broadcast.STATE_CHANGED".equals(action))
			{
				// Get state
				AudioService.PlayerState state;
				String value = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.STATE");
				int playerType = intent.getIntExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);

				state = AudioService.PlayerState.valueOf(value);

				// Preparing and Playing show the pause button and stop the blinking. Stopped
				// resets position and time and clears the title. Paused shows the play button and
				// starts blinking the time label.
				switch (state)
				{
					case Preparing:
					{
						// Save track info
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

						// Set pause icon
						updatePlayPauseButtons(true);

						// Stop progress blink and show label
						resetProgressBlink();

						// Reset position
						if (seekBar != null)
                            seekBar.setProgress(0);

						// Reset time view
						setCurrentTime("0:00");

						break;
					}

					case Stopped:
					{
						// Reset position
						if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
						
						if (seekBar != null) seekBar.setProgress(0);

						// Reset time view
						setCurrentTime("0:00");

						// Set play icon
						updatePlayPauseButtons(false);

						// Stop progress blink and show label
						resetProgressBlink();

						// Clear track info
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// The title is blanked only when it shows something other than "no
							// track", so the no-track text survives a stop.
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// Refresh display
						refreshPlaybackUi();

						// Set pause icon
						updatePlayPauseButtons(true);

						// Stop progress blink and show label
						resetProgressBlink();

						break;
					}

					case Paused:
					{
						// Set play icon
						updatePlayPauseButtons(false);

						// Blink progress label
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// Update activated state of list view for scrolling
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.zenrizo.dhevyreggaecover.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is null after onStop until refreshPlaybackUi finds it again, so position
				// updates in that window are dropped.
				if (seekBar!= null)
				{
					int position = intent.getIntExtra("com.zenrizo.dhevyreggaecover.extra.SEEK_POSITION", 0);

					// Update seek bar and time label
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}

            else if ("com.zenrizo.dhevyreggaecover.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.NOW_PLAYING_TEXT");

				// An empty text becomes "no track". While the service is stopped, any other text
				// blanks the title, unless the title already reads "no track".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				// Save track info
				setTrackTitle(text);
			}

            else if ("com.zenrizo.dhevyreggaecover.broadcast.TRACK_CHANGED".equals(action))
			{
				// Not handled
			}

			else if ("com.zenrizo.dhevyreggaecover.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.zenrizo.dhevyreggaecover.extra.ERROR_MESSAGE");

				if (text != null)
				{
					// Save track info
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	//*********************************************
	// Activity methods
	//*********************************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Becomes true when the saved bundle held a pending lookup item. That makes loadPlaylist
		// use a max age of 0, as it does while the info dialog is showing.
		boolean gettingTrackInfo = false;

		super.onCreate(savedInstanceState);

		// Initialize local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity info title
		setToolbarTitle(R.string.Audio553533_activity_title);

		// Inflate music controls
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);

		// Inside this block, the inflated controls root keeps whatever id its own layout gives
		// it instead of taking the stub's id.
		if (controlsView != null)
		{
			// Set layout
			controlsView.setLayoutResource(R.layout.music_controls);

			// Keep the inflated root's own id
			controlsView.setInflatedId(View.NO_ID);

			// Inflate view
			View view = controlsView.inflate();

			if (view == null)
			{
				// Hide ViewStub
				controlsView.setVisibility(View.GONE);
			}
		}

		// Each control found in the inflated layout sends its clicks to onClick. Controls missing
		// from the layout are skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its content, so the RecyclerView can skip some layout
		// passes when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getNameResId(this);
		}

		// Get intent data
		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra names a row to start once both the playlist and the service
			// are ready. -1 means none, and both refreshAdapter and onServiceConnected reset it
			// after use.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Restores the values that onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null)
		{
			// Restore saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle key is used exactly as onSaveInstanceState writes it.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// While the manager is loading or expanding, its result arrives through the receiver. The
		// flags are then recomputed only on a fresh start; after recreation they come from the bundle.
		if (Audio553533_PlaylistManager.isLoadingOrExpanding(this))
		{
			// After recreation these flags come from the bundle. Only a fresh start recomputes
			// them from the resources.
			if (savedInstanceState == null)
			{
				// Set playlist flags
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553533_track_types,
																			R.array.Audio553533_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio553533_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		else
		{
			// Set playlist flags
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio553533_track_types,
																			R.array.Audio553533_track_files);

			// An expandable playlist is delivered asynchronously by the manager, so the activity
			// waits for PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A fixed playlist is built here
			// synchronously from the four resource arrays and shown at once.
			if (playlistExpandable)
			{
				// Playlist will be delivered by the playlist manager when ready
				needRefreshAction = true;

				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Build playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistPath = "Audio553533/playlist_1";
                // withResources returns the expander to use from here on, so its result replaces
                // the local variable.
                playlistExpander = playlistExpander.withResources(this, R.array.Audio553533_track_files,
                                                                            R.array.Audio553533_track_titles,
                                                                            R.array.Audio553533_track_descriptions,
                                                                            R.array.Audio553533_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = currentPlaylistMode();
				playlistExpander.repeatMode = currentRepeatMode();
				playlistExpander.owner = getClass().getName();
				playlist = playlistExpander.build();

				refreshAdapter();
			}
		}

		// The hardware volume keys on this screen control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdHelper.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyThemeColors to take the text colour from the toolbar theme, because no
		// palette swatch exists yet.
		applyThemeColors(-1);
	}

	//*********************************************
	// Intent methods
	//*********************************************

	private int autoPlayTrack = -1;

	//*********************************************
	// Player methods
	//*********************************************

    private void playTrack(int position)
	{
		// The playlist cursor moves even when nothing can play. The track is looked up through the
		// adapter, so without an adapter or a bound service no play request is sent.
		AudioItem track;
		Intent intent;

		// Set current track
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Get adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		// Get track
		track = (adapter != null) ? adapter.getItem(position) : null;

		if (track != null && audioService != null)
		{
			// Play track
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi look it up again and rewrite
			// the title from the service.
			titleView = null;

			// If the service is not bound yet, it is bound with the same play intent.
			// onServiceConnected then refreshes the UI. An already bound service refreshes right
			// away.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	//*********************************************
	// Inner class methods
	//*********************************************

	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute, as cacheConnection does. The background loop reads the
		 * activity's playlist and services through it.
		 */
		Audio553533 activity;

		/**
		 * Reconciles each track's cache record with the files on disk and with live playback, and
		 * returns a Boolean saying whether any row needs redrawing. A cached record whose file is
		 * missing, or which remains while caching is disabled, is marked uncached. A downloaded
		 * but unmarked record becomes cached if its file exists, and otherwise goes back to NONE.
		 * With the service bound, queued downloads are started and the playing or paused state of
		 * the current track is recorded.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean shouldRefresh = false;

			// Check if we have a playlist and a cache service
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();

				CacheItem item;
				AudioItem track;

				String trackUrl;

				int size;
				int i;

				if (activity.audioService != null)
				{
					// Check if the playlist is playing
					boolean correctPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
					// When the service plays another playlist, a placeholder item is used for the
					// comparison. correctPlaylist is also checked, so no track in this list is
					// treated as current.
					AudioItem currentTrack = correctPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Parse tracks and determine if anything should be updated
					for (i = 0, size = activity.playlist.size();
						 i < size && !isCancelled();
						 i++)
					{
						track = activity.playlist.getItem(i);

						if (track != null)
						{
							trackUrl = track.url;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							// Only tracks that already have a cache record are reconciled. Tracks
							// without one are left for the current-track check below.
							if (activity.audioCacheService.hasItem(trackUrl))
							{
								item = activity.audioCacheService.getItem(trackUrl);

								if (item.cached)
								{
									if (!(cacheEnabled && activity.cacheFileExists(item.fileName)))
									{
										activity.audioCacheService.setItemCached(trackUrl, false);
										shouldRefresh = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED)
								{
									// Check if cache file exists
									if (cacheEnabled && activity.cacheFileExists(item.fileName))
									{
										activity.audioCacheService.setItemCached(trackUrl, true);
									}
									else
									{
										// Reset status to none
										activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
									}

									shouldRefresh = true;
								}

								CacheItem.Status status = item.status;

								// Queued items start downloading only when settings allow it, and
								// never for live or non-cacheable tracks.
								if (downloadAllowed && status == CacheItem.Status.QUEUED)
								{
									if (track.isCacheable() && !track.source.isLive())
									{
										activity.audioCacheService.download(track.url);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!correctPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.STOPPED);
									shouldRefresh = true;
								}
							}

							// The current track's record reflects the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. Any other track still
							// marked as playing was moved to STOPPED above.
							if (correctPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.PLAYING);
									}

									shouldRefresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.PAUSED);
									shouldRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Parse tracks and determine if anything should be updated
					for (i = 0, size = activity.playlist.size();
						 i < size && !isCancelled();
						 i++)
					{
						// Without the audio service, only file consistency is checked. The
						// continue statements skip records that already match their files.
						track = activity.playlist.getItem(i);

						if (track != null)
						{
							trackUrl = track.url;

							if (activity.audioCacheService.hasItem(trackUrl))
							{
								item = activity.audioCacheService.getItem(trackUrl);

								if (item.cached)
								{
									if (cacheEnabled && activity.cacheFileExists(item.fileName))
									{
										continue;
									}

									activity.audioCacheService.setItemCached(trackUrl, false);
								}
								else
								{
									if (item.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}

									// Check if cache file exists
									if (cacheEnabled && activity.cacheFileExists(item.fileName))
									{
										activity.audioCacheService.setItemCached(trackUrl, true);
									}
									else
									{
										// Reset status to none
										activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
									}
								}

								shouldRefresh = true;
							}
						}
					}
				}
			}

			return shouldRefresh;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. The list is redrawn only when the task was not cancelled and it
		 * changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean shouldRefresh = (Boolean)result;

			if (!isCancelled() && shouldRefresh.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					// Update activated state of list view for scrolling
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * The adapter is created on first use and later only receives the new playlist, so the
     * RecyclerView keeps its adapter. After restoring the scroll position, an auto-play request is
     * served once the service is bound.
     */
    private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The activity passes itself as the context, the track-selected listener and the menu
		// listener.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553533));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

				// Since && binds tighter, this plays when the service is stopped, or when it is
				// paused on a different playlist. Example: the service is paused on this same
				// playlist, so the request is skipped and the paused track is not replaced.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				// The request is consumed whether or not it played, so a later refresh does not
				// start it again.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * The item id is the track index and the group id is the action, as set in
	 * onCreateTrackContextMenu. Sound actions first pass through the write-settings screen when
	 * that permission is missing, and then through the storage permission.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		int group = item.getGroupId();
		Intent intent = null;
		String message;

		// Entries without a track index belong to other menus and go to the base class.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (group)
		{
			// A device that cannot yet write system settings is sent to the settings screen.
			// Otherwise the flow goes straight to the storage-permission step.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionAndSet(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}

				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionAndSet(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}

				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestPermissionAndSet(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}

				break;
			}

			// The text is built by buildNowPlayingText. The app-name fallback is used only if that
			// text is empty.
			case 4:
			{
				// Share link
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);

						if (track != null)
						{
							message = buildNowPlayingText(track);

							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							// Error - could not get selected item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Error - no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			// Stores the item and shows the wait dialog (id 3). onPrepareDialog then starts the
			// lookup for pendingItem.
			case 6:
			{
				AudioItem track;

				if (playlist != null)
				{
					track = playlist.getItem(index);

					if (track != null)
					{
						pendingItem = track;
						showDialog(3);
					}
				}

				break;
			}

			// Downloads the track and plays it when done. The play intent carries the track index,
			// playlist id, manager prefix and title, plus a PendingIntent that reloads the saved
			// playlist, so the service can rebuild the list even after this activity is gone.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null && track.isCacheable() && !track.source.isLive())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// Pending intents that differ only in extras count as the same, so a
						// shared code would make a later download reuse an earlier one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;

						// Intent that plays the track once it is downloaded
						Intent playIntent = new Intent("com.zenrizo.dhevyreggaecover.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_MANAGER_PREFIX", Audio553533_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.TITLE", title);
						}

						// The load intent points at the same JSON file that loadPlaylist reads.
						Intent loadIntent = Audio553533_PlaylistManager.createLoadIntent(this, "Audio553533_playlist.json");
						playIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							// Download and queue for play
							if (audioCacheService != null)
							{
								// The second and third arguments correspond to the AUTOPLAY extras
								// of the unbound path below, and the pending intent is what runs
								// when the download finishes.
								audioCacheService.download(track.url, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.zenrizo.dhevyreggaecover.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", track.url);
								intent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", true);
								intent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							String eventType = getEventName();
							String eventActivityName = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null && track.isCacheable() && !track.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(track.url);
						}
						else
						{
							intent = new Intent("com.zenrizo.dhevyreggaecover.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", track.url);
							intent.putExtra("com.zenrizo.dhevyreggaecover.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null)
					{
						// Cancel download
						audioCacheService.cancelDownload(track.url);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrack(index);

				String eventType = getEventName();
				String eventActivityName = getActivityTitleForAnalytics();

				break;
			}

			case 16:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
				{
					if (playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
				}

				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist()))
				{
					if (playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}
				}

				break;
			}

			// For the current track, restart seeks to 0 and resets the stored progress. For any
			// other track, only the stored progress is reset, which needs the cache service. The
			// rows are redrawn only when something changed.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					boolean correctPlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

					// Seeking applies only when the service plays this playlist and this row is
					// current. Otherwise another list's playback would move.
					if (correctPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						}

						refresh = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
							refresh = true;
						}
					}

					if (refresh)
					{
						// Update activated state of list view for scrolling
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);

					if (track != null)
					{
						// Delete cached item
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(track.url);
						}
						else
						{
							Intent deleteIntent = new Intent("com.zenrizo.dhevyreggaecover.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zenrizo.dhevyreggaecover.extra.FROM_URI", track.url);
							startService(deleteIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

    /**
     * The activity manages these dialogs: onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs before every show. Id 2 is the track-info dialog and id 3 is the
     * indeterminate wait shown during a lookup.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				// Create alert dialog with scroll view
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
																   .setCancelable(true)
																   .setView(trackInfoView)
																   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
																	   @Override
																	   public void onClick(DialogInterface dialog, int whichButton) {
                                                                            showingTrackInfo = false;
																		}
																	})
																   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                       @Override
                                                                       public void onCancel(DialogInterface dialog) {
                                                                           showingTrackInfo = false;
                                                                       }
                                                                   });

				dialog = builder.create();

				break;
			}

			case 3:
			{
				// Create wait dialog
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running lookup, clears the pending item
				// and removes the dialog, so the next showDialog(3) builds a fresh one. Nothing
				// happens if no task is set.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
																				@Override
																				public void onCancel(DialogInterface dialog) {
                                                                                    if (metadataTask != null) {
                                                                                        metadataTask.cancel(true);
                                                                                        metadataTask = null;
                                                                                        pendingItem = null;
                                                                                        removeDialog(3);
                                                                                    }
																				}
																			});

				dialog = progress;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

    /**
     * The share entry is forced onto the action bar. The refresh entry is kept only when
     * needRefreshAction is true, and any spinner request made before the menu existed is started
     * here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		// Add menu entries
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// Check for share menu item
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				// Set menu item type
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove menu item
			menu.removeItem(R.id.share);
		}

		// Set up the refresh action, if necessary
		if (needRefreshAction)
		{
			// Stored so startRefreshProgress and stopRefreshProgress can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;

			// Remove refresh menu item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

    @Override
	public void onDelayedAdLoad()
	{
		// Call base method
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
 		}

		pendingItem = null;

		audioService = null;

		// Call base method
		super.onDestroy();
	}

    /**
     * Refresh saves the scroll position and then expands the playlist again. Share builds its text
     * from the service's track title and URL, otherwise from the playlist's current track, and
     * falls back to the app name.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
        String message;

		// Handle menu selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;

				break;
			}

			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();

				String eventName = getEventName();
				String eventActivityName = getActivityTitleForAnalytics();

				consumed = true;

				break;
			}

			case R.id.share:
			{
				// Example: service title "T" on a shareable track gives listening_to("T") followed
				// by a space and the URL. A title equal to "no track" contributes nothing, leaving
				// only the URL.
				if (audioService != null && audioService.hasTrack())
				{
					// Get title
					message = audioService.getTrackTitle();

					if (message != null && message.length() > 0 &&
						!message.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, message);
					}
					else
					{
						message = "";
					}

					// Get URL
					AudioItem track = audioService.getCurrentItem();

					if (track != null && track.isShareable())
					{
						if (message.length() > 0)
						{
							message += " ";
						}

						message += track.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// A cursor set without playback, for example through prev or next, still gives
					// a track to share.
					AudioItem track = playlist.getCurrent();
					message = buildNowPlayingText(track);
				}
				else
				{
					message = "";
				}

				// An empty message falls back to the listening_to template filled with the app
				// name.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				consumed = true;

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

				consumed = true;

				break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Both modes
     * are read through the preference-first getters.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;

				switch (currentRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The scroll position and player state are written whenever the activity leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        // Call base method
        super.onPause();

        // Save scroll position
        saveScrollPosition();

        // Set flag
        retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields. Id 3 starts the metadata lookup for
     * pendingItem and keeps the task in metadataTask.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Call base method
		super.onPrepareDialog(id, dialog);

		TextView label;

		switch (id)
		{
			case 2:
			{
				// Filled only while showingTrackInfo is set and the view exists. Each of the five
				// sections shows its heading, separator and text when its value is non-empty, and
				// hides all three otherwise. A missing title shows the "no title" string instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the content for title
					label = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (label != null)
					{
						label.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Show or hide artist if present
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Show or hide album if present
					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Show or hide year if present
					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Show or hide Shoutcast info if present
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					// Show or hide description if present
					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (separator != null) separator.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Set scrollview position
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// The scroll is posted because the text was just set and the view has
							// not been laid out yet. Running after the pending layout lets the
							// saved offset apply.
							if (scrollview != null)
							{
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (separator != null) separator.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}

				break;
			}

			// Live streams use TrackInfoFetcher on the URI, bundled assets use TrackInfoAssetTask
			// on an asset file descriptor, and other files use TrackInfoFileTask on the URI. Each
			// listener receives this activity and the track.
			case 3:
			{
				// Get track info
				AudioItem track = pendingItem;

				// For a live stream whose URI equals lastBadUrl, or whose URI is null, the lookup
				// is skipped and empty metadata is shown at once.
				if (track != null)
				{
					// Check if we have a live stream
					if (track.source.isLive())
					{
						// Skip the lookup for the stream whose HTML was last found bad
						if (!differsFromLastBadUrl(track.url))
						{
							// Show dialog
							showTrackInfo(track, ShoutcastInfo.empty());
						}
						else
						{
							// Get metadata for live stream
							pendingItem = track;
							// The listener reports back through this activity, for example through
							// showTrackInfo.
							Audio553533_StreamInfoListener callback = new Audio553533_StreamInfoListener(this, track);
							TrackInfoFetcher task = new TrackInfoFetcher(callback);
							metadataTask = task;
							task.execute(track.url);
						}
					}
					else
					{
						pendingItem = track;
						Audio553533_MetadataListener callback = new Audio553533_MetadataListener(this, track);

						// Bundled files are opened from the app's assets instead of being fetched
						// by URL.
						if (track.isLocalAsset())
						{
							// Get metadata for bundled track
							TrackInfoAssetTask task = new TrackInfoAssetTask(callback);
							metadataTask = task;

							try
							{
								// Build asset path
								String fileUri = track.url;

								// Example: folder "F" and URL "a.mp3" give the asset path
								// "F/a.mp3". A null or empty folder leaves the URL as it is.
								if (playlist.folder != null && !"".equals(playlist.folder))
								{
									fileUri = playlist.folder + "/" + fileUri;
								}

								// openFd throws IOException when no such asset exists, which leads
								// to the catch below.
								task.execute(getAssets().openFd(fileUri));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// A missing asset clears the lookup state before posting the info
								// without tags, so a cancel of the wait dialog finds no task.
								metadataTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Audio553533_NoMetadataRunnable(this, track));
								}
							}
						}
						else
						{
							// Get metadata for Internet file
							TrackInfoFileTask task = new TrackInfoFileTask(callback);
							// Also kept in metadataTask so cancelling the dialog or destroying the
							// activity can cancel it.
							metadataTask = task;
							task.execute(track.url);
						}
					}
				}
				else
				{
					// Display the track info error
					if (handler != null)
					{
						// With no pending item, the error is shown on the next handler turn
						// rather than inside onPrepareDialog.
						handler.post(new Audio553533_TrackInfoErrorRunnable(this));
					}
				}

				break;
			}
		}
	}

    /**
     * Blanks the track info of the last item, so none of it shows for the next one.
     */
	void clearTrackInfo()
	{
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
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

    /**
     * Ends the lookup, as showTrackInfo does: no task runs and no item waits for its info.
     */
	void endTrackInfoLookup()
	{
		metadataTask = null;
		pendingItem = null;
	}

    // Displays metadata for the given item
	void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo metadata)
	{
		// No current metadata task
		Audio553533.this.metadataTask = null;
		Audio553533.this.pendingItem = null;

		if (Audio553533.this.handler == null)
		{
			return;
		}

		// Display result on UI thread
		Audio553533.this.handler.post(new Runnable() {

			// Runs on the main thread through handler. It removes the wait dialog, stores title,
			// stream status and description, and shows dialog 2. Artist, album and year are
			// blanked because this path has no tags for them.
			@Override
			public void run() {
				// Remove wait dialog
				Audio553533.this.removeDialog(3);

				// Save shoutcast
				String shoutcast;

				// Compared by reference: only the instance returned by ShoutcastInfo.empty()
				// counts as no metadata.
				if (metadata != null && metadata != ShoutcastInfo.empty())
				{
					// Create description string
					String shoutcastText;

					String newLine = System.getProperty("line.separator");

					// Example: title "T" and stream name "N" give "T", a blank line, then "N". An
					// empty name leaves the title alone.
					if (metadata.getName().length() > 0)
					{
						shoutcastText = item.title + newLine + newLine + metadata.getName();
					}
					else
					{
						shoutcastText = item.title;
					}

					Audio553533.this.trackInfoTitle = shoutcastText;

					// Set shoutcast info
					shoutcast = Audio553533.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							Audio553533.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
							Audio553533.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
							Audio553533.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
							Audio553533.this.getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else
				{
					Audio553533.this.trackInfoTitle = item.title;
					shoutcast = "";
				}

				String description = item.description;

				Audio553533.this.trackInfoShoutcast = shoutcast;
				Audio553533.this.trackInfoArtist = "";
				Audio553533.this.trackInfoAlbum = "";
				Audio553533.this.trackInfoYear = "";
				// The description always comes from the playlist item, not from the fetched
				// metadata.
				Audio553533.this.trackInfoDescription = description;
				Audio553533.this.trackInfoScrollY = 0;

				Audio553533.this.showingTrackInfo = true;
				Audio553533.this.showDialog(2);

				Audio553533.this.differsFromLastBadUrl(item.url);
			}

		});
	}

    /**
     * lastBadUrl is compared here against a track URI. A null argument returns false, the same as
     * a match.
     */
    private boolean differsFromLastBadUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

    /**
     * When the playlist is expandable, the manager's last recorded status decides what happens.
     * EXPANDED expands again, SAVED reloads the file with a one-day max age, and any other status
     * leaves the list as it is.
     */
    @Override
	protected void onRestart()
	{
		// Call base method
		super.onRestart();

		// Reload or expand the playlist if needed
		if (playlistExpandable)
		{
			AdHelper.refreshAd();
            PlaylistStatus status = Audio553533_PlaylistManager.readStatus(this);

			// readStatus reads the status the manager last recorded for this activity.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
            else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call base method
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. The dialog's scroll offset is captured only while
	 * it is showing. Otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call base method
		super.onSaveInstanceState(outState);
		View scrollview;

		// Save track info
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read from the live ScrollView, so reopening the dialog after recreation
		// returns to the same spot.
		if (showingTrackInfo && trackInfoView != null)
		{
			scrollview = trackInfoView.findViewById(R.id.scrollview);

			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save action bar
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save playlist info
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save current track status
		outState.putString("StatusText", statusText);
	}
  
    /**
     * Binds the audio service and the cache service and registers three receivers on the local
     * broadcast manager. Each is guarded, so a second onStart without an onStop does not bind or
     * register twice, and onStop releases them all.
     */
    @Override
	public void onStart()
	{
		// Call base method
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still pending. onStop unbinds in
        // either state.
        if (!serviceBound && !serviceBinding) {
            // Local service
            this.serviceBinding = true;
			Intent intent = new Intent("com.zenrizo.dhevyreggaecover.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenrizo.dhevyreggaecover.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

		// Bind the audio cache service; cacheBound stays false if it cannot be bound
		if (!cacheBound)
		{
			// bindService reports whether binding started, so cacheBound stays false when the
			// cache service cannot be bound.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null)
		{
			// These five actions match the branches of AudioServiceReceiver. The DEFAULT category
			// is added to the filter along with them.
			IntentFilter intentFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenrizo.dhevyreggaecover.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

		// Registers for the five manager results that PlaylistManagerReceiver handles.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zenrizo.dhevyreggaecover.Audio553533.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Set icons, play buttons, seek bars, etc.
		refreshPlaybackUi();
	}
  
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so it never
     * starts a second write of the same file. It then cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
	public void onStop()
	{
		// Call base method
		super.onStop();

		// isSavingOrExpanding asks the manager whether it is busy with this activity's playlist
		// file.
		if (playlistExpandable && !Audio553533_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Release service, also a bind still in flight or one whose service disconnected
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		// Release broadcast receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Views cached from this visit are dropped, so the next onStart looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Pause is shown only while the service plays this playlist and playing is true. Otherwise
	 * play is shown. In both cases exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing flag for another playlist still shows the play button, because that playback
		// does not belong to this list.
		boolean match = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (match)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (match)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * rgb -1 means no swatch colour, so the controls bar keeps its background. The title text
	 * colour is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
		if (rgb != -1)
		{
			this.toolbarColor = rgb;

			// Set the color for the controls toolbar
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

			if (ll != null)
			{
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
    	
    	// Apply remaining colors
		applyThemeColors(titleTextColor);
    }

    /**
     * -1 means the text colour is derived from the toolbar theme. If no theme resolves,
     * primaryColor keeps its previous value. accentColor is a dimmed primaryColor when the theme
     * resolves, and equal to primaryColor otherwise.
     */
    private void applyThemeColors(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
			int toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				// Get theme color
                Context context = ThemeHelper.getThemedContext(this, toolbarTheme);

                titleTextColor = ThemeHelper.getTextColor(context);
                primaryColor = titleTextColor;
			}
        }
        else
        {
        	primaryColor = titleTextColor;
        }

        // Starts as primaryColor so that, without a toolbar theme, the indicators match the other
        // controls.
        accentColor = primaryColor;

		// The same theme lookup is done again because the titleTextColor branch above may have
		// skipped it.
		int toolbarTheme = ThemeHelper.resolveToolbarTheme(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			// Get theme color
            Context context = ThemeHelper.getThemedContext(this, toolbarTheme);

			accentColor = ThemeHelper.getDimmedColor(context, primaryColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView)findViewById(R.id.pause);
		
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		
		tv = (TextView)findViewById(R.id.time_current);
		
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView)findViewById(R.id.prev);

		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);

		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (iv != null)
		{
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);

		if (iv != null)
		{
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);

		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
    }

	/**
	 * On connect, the service is taken from the binder and the UI is refreshed. If the service
	 * holds a non-empty playlist that isSamePlaylist matches, the activity adopts the service's
	 * object so both share one instance. Otherwise the activity's list is handed to the service. A
	 * pending auto-play request runs after that.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceBinder exposes the service through serviceRef, so the binder is cast and
            // dereferenced here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
               if (audioService.getState() == AudioService.PlayerState.Paused)
               {
                   // Blink progress label
                   if (progressBlinker != null)
                   {
                       progressBlinker.start();
                   }
               }
           }

            // Runs only once both a playlist and the service exist. Whichever of
            // onServiceConnected and the manager broadcast comes second does the hand-over.
            if (playlist != null && audioService != null)
            {
                // Get the service's playlist
                Playlist servicePlaylist = audioService.getCurrentPlaylist();

                // Check if we have a valid playlist and it is the same one
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance means its shuffle order, cursor and state
                    // show directly in the list.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's playlist
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
                }
                else
                {
                    // Update service playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A pending request for a specific row takes priority over autoPlayFirst, and both
                // are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Auto play playlist
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Set icons
            updateShuffleIndicator(currentPlaylistMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

	/**
	 * After selecting the shared cache file, the older per-activity file is merged into it. Only
	 * then does the sync task start, so it sees the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Taken from ServiceBinder.serviceRef, as in audioConnection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Set cache file and merge the old one
			audioCacheService.selectCache("audio_cache.dat");
			// The file name keys the merge, so the order of these two calls matters: the shared
			// cache is selected before the old one is merged in.
			audioCacheService.mergeCache("Audio553533_cache.dat");
			// The cache records are then matched against this playlist.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio553533.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			audioCacheApi = null;

		}

	};

	/**
	 * Fills the seek bar, times, title and play or pause buttons from the service when it plays
	 * this playlist. Otherwise the bar is disabled, everything is zeroed, the title reads "no
	 * track", and the rows are redrawn to clear the active one. A -1 position or duration from the
	 * service means unknown and shows as 0:00.
	 */
	private void refreshPlaybackUi()
	{
		// Set play icon and progress
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Nothing is updated when the controls layout has no seek bar.
		if (seekBar != null)
		{
			// Check if we have a track selected
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Set seek bar length
					seekBar.setMax(audioService.getDuration());

					// Set track info
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// Show current track info
						setTrackTitle(audioService.getTrackTitle());
					}

					// Set progress bar position
					int position = audioService.getPosition();

					// Example: position 65000 goes straight onto the bar, whose maximum is the
					// duration, and TimeFormatter turns it into the time label.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();

					if (position != -1)
					{
						setTotalTime(TimeFormatter.format(position));
					}
					else
					{
						setTotalTime("0:00");
                    }

					// Update progress if track is playing
					if (audioService.isPlaying())
					{
						// Schedules the once-a-second progressUpdater, which reschedules itself
						// while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service still plays this
				// playlist. The time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Set progress bar
						if (fromUser && audioService != null)
						{
							// Set track's position
							if (isPlayingCurrentPlaylist())
							{
								// Seek bar progress and service position use the same units,
								// because the bar's maximum is the service's duration.
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						// Do nothing
					}

				});

				// The buttons follow the service's actual playing state, checked again inside
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled so the user cannot seek in a track this screen does not control.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				// Set time view
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// Set artist and title
				setTrackTitle(getString(R.string.no_track));

				// Make sure progress blink is not enabled
				resetProgressBlink();

				// Clear activated state of list view for scrolling
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Needs both the blinker and the time view. Blinking may have stopped with the label
     * invisible, so the label is made visible again.
     */
    private void resetProgressBlink() {

        if (progressBlinker != null && currentTimeView != null) {
            // Make sure progress blink is not enabled
            progressBlinker.reset();

            // Make sure label is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the time label. With progressLabelVisible false it hides the label and sets
     * the flag true, and the next run shows it again. The BlinkHandler calls the runnable while
     * paused, and reset stops it.
     */
    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {

            // Change the visibility of the progress time
            if (currentTimeView != null) {
                // The flag gives the visibility to set on this run and is inverted afterwards.
                if (progressLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressLabelVisible = !progressLabelVisible;
            }
        }
    });

	/**
	 * Copies the service position into the bar and label each second. It stops rescheduling once
	 * the service no longer plays, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Schedule to run again in one second while a track is playing
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so a bar dropped in onStop receives no more
                        // updates from this activity.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
			}
		}

	};

    /**
     * Receives the results from SetRingtoneService. Neither the success action nor the error
     * action changes the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenrizo.dhevyreggaecover.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }

            else if ("com.zenrizo.dhevyreggaecover.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

}
