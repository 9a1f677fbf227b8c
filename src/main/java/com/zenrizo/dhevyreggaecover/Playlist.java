package com.zenrizo.dhevyreggaecover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist, its current track, and the order in which they play: in sequence, or
 * in a shuffled order that visits every track once before it repeats.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track, which follows the repeat mode. */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    private static final Object SYNC = new Object();
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    public Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = new ArrayList<>(items);
        if (!this.items.isEmpty()) {
            currentIndex = 0;
        }
        resetOrder();
    }

    /** Makes the latest writes of another thread to the playlists visible to this one. */
    public static void checkConsistency() {
        synchronized (SYNC) {
        }
    }

    public int size() {
        return items.size();
    }

    public List<AudioItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return hasIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (hasIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return hasIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same playlist: the same id, whether or not it holds the same tracks now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffled order that starts with the current track. */
    public void reshuffle() {
        Collections.shuffle(order, RANDOM);
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            Collections.swap(order, 0, position);
        }
    }

    /**
     * Moves to the next track of the play order. At the end of the order a MANUAL advance wraps to
     * the start, and so does an AUTOMATIC one when all tracks repeat; with repeat OFF it stays and
     * returns false. An AUTOMATIC advance that repeats one track stays on it.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= order.size()) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(order, RANDOM);
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public boolean previousTrack() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    private int playPosition() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        return order.indexOf(currentIndex);
    }

    private void resetOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }
}
