/*
 * Plays a playlist's tracks with one MediaPlayer at a time and keeps the screens informed through
 * local broadcasts. Control arrives two ways: start intents whose actions onStartCommand compares,
 * and direct calls from bound screens. A PLAY for a playlist the service does not hold fires that
 * playlist's load intent and parks the request in pendingPlaylistId and pendingIndex. The playlist
 * managers return the result through the static hand-over methods, which post to the main thread
 * and start the pending track. Each track goes from Preparing to Playing once prepared, and
 * setState mirrors every change into the playlist.
 */
package com.zenrizo.dhevyreggaecover;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player service. The screens bind it, hand it their playlist and start it with its PLAY,
 * PAUSE, STOP, PREV and NEXT actions. It plays the playlist's tracks with a MediaPlayer, moves on
 * at a track's end by the playlist's repeat and shuffle modes, and tells the screens what it does
 * through local broadcasts. While a track plays it runs in the foreground with a notification.
 */
public class AudioService extends Service {
    /**
     * setState broadcasts the constant's name, so renaming a constant changes what receivers get.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.zenrizo.dhevyreggaecover.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /** How often a live stream that fails is started again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The running service, which the playlist managers' calls reach on the main thread. */
    private static AudioService instance;

    /** The stream retry counter: how often the current live stream was started again after an error. */
    public int retryCount;

    /**
     * One object answers every player and audio-focus callback, and the same reference is given to
     * requestAudioFocus and abandonAudioFocus so that the release matches the request.
     */
    private final Listener listener = new Listener();
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Set by startTrack and cleared by stop; the now-playing text and isStreaming read it.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set on a passing loss of focus and cleared by the focus gain that resumes; screens can also
     * set it through setAutoResume.
     */
    private boolean autoResume;
    /**
     * Non-null while a PLAY intent waits for its playlist; only a playlist with this id is taken,
     * and the track index waits in pendingIndex.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Called by the playlist managers, on their worker thread, with a playlist they loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers, on their worker thread, with a playlist they expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Plays the playlist that a PLAY intent asked to be loaded, once it arrives. */
    private static void handOver(final Playlist playlist) {
        // The managers call from a worker thread, so the hand-over is posted to the main looper,
        // where the service's other calls run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist that arrives after the service was destroyed, or after a newer PLAY
                // replaced the request, is ignored.
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    // Cleared before playing, so a second delivery of the same playlist, e.g.
                    // through both loaded and expanded, does not restart the track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from Android 8.0 on; creating a channel whose id
        // already exists does not create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(listener);
        // Clears the static reference only if no newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an intent with no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // The track is started again only when the playlist reports that it moved; otherwise
            // PREV and NEXT change nothing.
            if (playlist != null && playlist.previousTrack()) {
                startTrack(playlist.getCurrent());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrent());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service to go on
        // playing.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY intent that names a playlist this service does not hold sends its load intent and waits
     * for that playlist; any other plays the track at its index in the playlist held.
     */
    private void onPlayIntent(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        // A PLAY without a playlist id, or with the id of the playlist already held, skips loading
        // and plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request, so a later delivery of
                    // that playlist is ignored.
                    pendingPlaylistId = null;
                }
            }
            // Without a load intent the PLAY is dropped, and any earlier pending request stays as
            // it was.
            return;
        }
        play(index);
    }

    /** Plays the track at index; without a new index, or with the paused track's, a pause resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // E.g. paused on track 3: a PLAY for track 3 resumes where playback stopped, while a PLAY
        // for track 5 starts track 5 from its beginning.
        if (state == PlayerState.Paused
                && (!playlist.hasIndex(index) || AudioItem.areSame(playlist.getItem(index), currentItem))) {
            startPlayer();
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.getCurrent() != null) {
            startTrack(playlist.getCurrent());
        }
    }

    private void startTrack(AudioItem item) {
        // The previous player is released first, so only one MediaPlayer exists at a time and none
        // of its callbacks can arrive for the new track.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback while the screen is off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnSeekCompleteListener(listener);
        // Both broadcasts go out before preparation, so receivers already have the new title while
        // the state is Preparing.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        setState(PlayerState.Preparing);
        try {
            if (item.isLocalAsset()) {
                // An asset url is relative to the playlist's folder, e.g. folder music and url
                // a.mp3 open music/a.mp3.
                String path = item.url;
                if (!TextUtils.isEmpty(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                // openFd only works for assets stored uncompressed in the package; for a
                // compressed one it throws an IOException, which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // has returned.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparation runs in the background; onPrepared then starts playback, or onError
            // handles a failure.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void startPlayer() {
        // Focus is requested on every start and every resume, before the player begins.
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
        // Reusing the same notification id replaces the shown notification, e.g. with the new
        // title when the next track starts.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTrackTitle())
                .setOngoing(true).setShowWhen(false).build());
    }

    private void pause() {
        // A pause in any other state, including while a track is still preparing, is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            // Passing false leaves the notification shown while paused but ends the foreground
            // status, so the system may stop the service while it is paused.
            stopForeground(false);
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Releases the player and focus, removes the notification and stops the service; a screen
        // that is still bound keeps the service alive until it unbinds.
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(listener);
        stopForeground(true);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Reports that the current track cannot be played, and stops. */
    private void fail() {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_player_error, getTrackTitle())));
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Each state change is copied into the playlist and broadcast with its name; the player type
     * goes out as PlayerType.STREAM's ordinal, so receivers compare ordinals.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // The DEFAULT category is added to every broadcast, so a receiver's filter only matches if
        // it lists that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Replaces only the playlist; the track in the player goes on until the next track is started.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a pause for a passing loss of audio focus ends by itself when the focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the track in the player comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isLocalAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The now-playing text: the current track's title, or empty. */
    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        // The player is asked only while Playing or Paused, when it has been prepared; while
        // Preparing or Stopped the result is -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, or -1 when unknown. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            // The new position is reported later by onSeekComplete as a POSITION_CHANGED
            // broadcast.
            player.seekTo(position);
        }
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation ends; nothing else waits on the Preparing
            // state.
            startPlayer();
        }

        /** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end of a track asks the playlist to advance with AUTOMATIC, whereas the NEXT
            // action uses MANUAL; a false answer ends playback.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
                startTrack(playlist.getCurrent());
            } else {
                stop();
            }
        }

        /** A live stream is started again up to MAX_RETRIES times; any other error stops playback. */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // A retry builds a new player for the same item through startTrack; once retryCount
            // has reached 3, the next error calls fail().
            if (currentItem.source.isLive() && retryCount < MAX_RETRIES) {
                retryCount++;
                startTrack(currentItem);
            } else {
                fail();
            }
            // Returning true tells MediaPlayer the error was handled, so onCompletion is not
            // called for it.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
        }

        /** A passing loss of focus pauses and, unless auto-resume is turned off, resumes on its return. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus resumes only when autoResume is set and the player is paused, and it
            // clears the flag, so one loss leads to at most one resume.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && state == PlayerState.Paused) {
                    autoResume = false;
                    startPlayer();
                }
            } else if (state == PlayerState.Playing) {
                pause();
                // A lasting loss pauses without a later resume, while a passing loss, including
                // one that would allow lower volume, pauses and marks playback for resume.
                autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    }
}
