package com.zenrizo.dhevyreggaecover;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * the results as local broadcasts. The status is mirrored into shared preferences so other
 * components can read it through readStatus.
 */
public class Audio553356_PlaylistManager
		extends IntentService
{
	// the action prefix to use in the intent
	private final static String ACTION_PREFIX = "com.zenrizo.dhevyreggaecover.Audio553356"
			+ ".PlaylistManager.";
	
	// the action to use in LOAD intents
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	// the action to use in EXPAND intents
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// the action to use in SAVE intents
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// the action to use in CANCEL intents
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// the prefix of the intent extras
	private final static String EXTRA_PREFIX = "com.zenrizo.dhevyreggaecover.PlaylistManager.extra.";
	
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// the preference name to save settings in
	private final static String PREF_NAME = "com.zenrizo.dhevyreggaecover.Audio553356"
			+ ".PlaylistManager";
	
	// the keys for storing and reading values in the the preferences
	private final static String PREF_KEY_STATUS = "STATUS";
	
	// the local broadcast manager to send completion / cancel intents with
	private LocalBroadcastManager localBroadcastManager;
	
	// loads or saves a playlist
	private volatile Playlist.PlaylistLoader loader;
	
	// expands a playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// flags that the load should be cancelled
	private volatile boolean cancelled;
	
	/**
	 * Static state shared across requests. A successful load or expansion sets it, and SAVE and
	 * EXPAND requests read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent with {@link #ACTION_LOAD}.
	 *
	 * @param context
	 *            The context to creat the intent with
	 * @param filename
	 *            The base filename of the playlist
	 * @return The intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio553356_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Use 0 to have any cached file of the current playlist
		// load.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Determine if a playlist is currently being expanded.
	 *
	 * @param context
	 *            The {@code Context} to use
	 * @return {@code true} if a playlist is actually being expanded,
	 *         {@code false} if not
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 *            The {@link ContextWrapper} to use
	 * @return {@code true} if this service is actually
	 *         loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 *            The {@link ContextWrapper} to use
	 * @return {@code true} if this service is actually
	 *         saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return The prefix to add to all actions sent by this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * @return The read {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Falls back to UNKNOWN when the preference was never written. A stored value that is not
		// a PlaylistStatus name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_KEY_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @param filename
	 *            The base filename of the playlist to load.
	 * @param maxAgeInMilliSecs
	 *            The maximum age in milliseconds of the local
	 *            file the playlist should be loaded from.
	 * @return The loaded {@link Playlist}. Will be {@code null} if the
	 *         playlist could not be loaded or the file is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try
		{
			final long startTime = System.currentTimeMillis();
			loader.read(this, filename);
			// When the loader is cancelled, no status is set here and null is returned. The caller
			// reports the cancel. A failure without an exception ends in ERROR_LOADING below.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// Age is measured from the time the read started. A negative age, from a file
				// modified after that time, counts as stale unless the limit is 0 or less.
				final long age = startTime - loader.lastModified;
				// A limit of 0 or less accepts any age. Example: a limit of 86,400,000 ms (24
				// hours) accepts a file 2 hours old and marks one 25 hours old as STALE.
				if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs))
				{
					ret = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the audio service of the loaded playlist.
					AudioService.onPlaylistLoaded(ret);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (final FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	/**
	 * Save a specified playlist to a file.
	 *
	 * @param playlist
	 *            The {@link Playlist} to save
	 * @param filename
	 *            The base filename to save the playlist as
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only on invalid input or a failed write, because the success path returns
		// earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and writes it to the preferences.
	 *
	 * @param status
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The field is written before the preference so that broadcastError, which reads the
		// field, reports the same value.
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Broadcasts that the playlist has been saved.
	 *
	 * @param filename
	 *            the name of the file
	 */
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent saveBroadcast = new Intent();
		saveBroadcast
				.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		saveBroadcast.putExtra(
				EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saveBroadcast);
	}

	/**
	 * Store the playlist status in the preferences
	 *
	 * @param key
	 *            The preferences key
	 * @param val
	 *            The status to store
	 */
	private void writeStatus(final String key, final PlaylistStatus val)
	{
		// commit() writes synchronously on the worker thread, so the status is stored before the
		// next broadcast is made.
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, val.name());
				editor.commit();
			}
		}

	}

	/**
	 * Broadcasts an error of this service.
	 *
	 * @param filename
	 *            The filename that was not loaded
	 * @param playlistId
	 *            The playlist id of the playlist that hasn't been
	 *            expanded
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status current at call time, so callers set the error status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS,
				status.name());

		if (filename != null) broadcast.putExtra(EXTRA_FILENAME,
				filename);
		if (playlistId != null) broadcast.putExtra(
				EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return The current {@link Playlist} if it's been read, or
	 *         {@code null} if not
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio553356_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audio553356_PlaylistManager()
	{
		super("Audio553356_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		// onCreate runs before any intent is handled, so the broadcast manager is set before
		// onHandleIntent uses it.
		super.onCreate();

		// Get the local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the service stops. A save in progress is left alone, while a running load or
	 * expansion is marked cancelled.
	 */
	@Override
	public void onDestroy()
	{

		// Cancel the PlaylistLoader and Expander if it's
		// running...
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isStarted() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null
				&& (expander.isStarted() || expander
						.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours, but createLoadIntent always sends 0,
				// which accepts any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first. A request cancelled after the file was read
					// still reports CANCELLED_LOADING and does not keep the playlist.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						final Intent loadBroadcast = new Intent();
						loadBroadcast.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_LOADED");
						loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						loadBroadcast.putExtra(
								EXTRA_FILENAME,
								filename);
						loadBroadcast.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(loadBroadcast);
					}
					else
					{
						final Intent loadBroadcast = new Intent();
						loadBroadcast.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_NOT_LOADED");
						loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadBroadcast.putExtra(
								EXTRA_STATUS,
								status.name());
						loadBroadcast.putExtra(
								EXTRA_FILENAME,
								filename);
						localBroadcastManager.sendBroadcast(loadBroadcast);
					}
				}
				else
				{
					// A missing or empty filename ends here.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist from the last successful LOAD or EXPAND. Without
				// one it fails with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					final String expandedId = playlist.id;

					// Each resource id defaults to 0 when its extra is missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is allowed only when the filename is not empty. A missing filename
					// still allows it, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) ? intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false) : false;
					if (!cancelled)
					{
						if (playlist != null)
						{
							// Start the expansion of the playlist
							final Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (expander != null)
								{

									final String[] files = res
											.getStringArray(filesId);
									final String[] titles = res
											.getStringArray(titlesId);
									final String[] descriptions = res
											.getStringArray(descriptionsId);
									final String[] trackTypes = res
											.getStringArray(trackTypesId);
									expander.creator = playlist.creator;
									expander.info = playlist.info;
									expander.annotation = playlist.annotation;
									expander.image = playlist.image;
									expandedPlaylist = expander.expand(
											files, titles, descriptions,
											trackTypes).getPlaylist();

								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Cancellation is checked before the result, so a cancelled expansion is never
					// stored or saved.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent expandBroadcast = new Intent();
							expandBroadcast
									.setAction(ACTION_PREFIX
											+ "broadcast.PLAYLIST_EXPANDED");
							expandBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							expandBroadcast
									.putExtra(
											EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							localBroadcastManager
									.sendBroadcast(expandBroadcast);
						}

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING only for valid input, so it is set here too for the
				// case that goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing needed, the cancelled flag was set
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel reaches a LOAD or EXPAND that is blocking the worker
	 * thread. That is why the shared fields are volatile. The CANCEL intent still goes through
	 * super and is queued, and handling it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing in this class clears the flag. Later LOAD and EXPAND requests handled by
			// this instance therefore also end as cancelled.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
