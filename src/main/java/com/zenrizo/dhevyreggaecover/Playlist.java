/*
 * Holds a playlist's tracks with a current index and a play order of track indexes, and moves
 * through them according to the shuffle and repeat modes. In SEQUENTIAL mode the current index is
 * used directly as the position in order; in SHUFFLE mode advance and previousTrack look the
 * current index up in order. PlaylistLoader saves and restores a playlist with its settings as
 * JSON in the app's private files, and PlaylistExpander builds one from a screen's resource
 * arrays, reading .m3u and .pls files from bundled assets or URLs.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The track types of a screen's string arrays besides "asset" (a file bundled in the playlist's
     * folder): a remote file, a live stream, and a playlist (an .m3u or .pls file, bundled or at a
     * URL) that expanding turns into the tracks it lists.
     */
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Matches a .pls key line case-insensitively: "File3=song.mp3" gives group 1 "File", group 2
     * "3" (the entry number) and group 3 the value.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");
    private static final Object SYNC = new Object();
    /**
     * One generator shared by reshuffle() and by the new draw that advance makes when a shuffled
     * round wraps.
     */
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
    /**
     * A permutation of 0..size()-1 mapping a position in play order to a track index; only
     * resetOrder builds it and only shuffles permute it.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Stays -1 only for an empty playlist; every later assignment is range-checked or taken from
     * order, so a non-empty playlist always has a valid current track.
     */
    private int currentIndex = -1;

    public Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        // The list is copied, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<>(items);
        if (!this.items.isEmpty()) {
            currentIndex = 0;
        }
        // Runs even with no tracks, leaving order empty so advance and previousTrack stop at their
        // isEmpty checks.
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

    /**
     * The first track whose url equals the given one wins; a null url never matches and gives -1.
     */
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
        // Two playlists with null ids count as the same only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        // Compares position by position, so the same tracks in another order do not count as the
        // same.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffled order that starts with the current track. */
    public void reshuffle() {
        // currentIndex is boxed, so indexOf searches for the value. With tracks 0..3, current 2
        // and a draw of [1,3,2,0], the swap gives [2,3,1,0]; with no tracks indexOf gives -1 and
        // nothing moves.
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
        // Repeat-one holds only for AUTOMATIC; a MANUAL next still moves on to another track.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With three tracks in sequence and current 2, the position becomes 3, which is past the
        // end, so it either stops or wraps to 0.
        int position = playPosition() + 1;
        if (position >= order.size()) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A wrap in SHUFFLE draws a fresh order for the next round; unlike reshuffle() it
                // moves no track to the front.
                Collections.shuffle(order, RANDOM);
            }
            position = 0;
        }
        // Maps the position back to a track index, which becomes the current track.
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public boolean previousTrack() {
        if (items.isEmpty()) {
            return false;
        }
        // In SHUFFLE this steps back through the current order; going before its first entry lands
        // on its last without drawing a new order.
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
        // SEQUENTIAL takes currentIndex as the position, which matches order while it still holds
        // 0..n-1 as resetOrder built it; SHUFFLE searches by value in linear time.
        return order.indexOf(currentIndex);
    }

    private void resetOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when the arrays hold an entry of the playlist type, which only a playlist manager's
     * EXPAND turns into tracks; the type alone decides.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The type strings are matched exactly and case-sensitively, as in the expander's equals
        // checks.
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains(TYPE_PLAYLIST);
    }

    private static List<String> readLines(InputStream in) throws IOException {
        // Decodes as UTF-8 whatever the platform default, and readLine strips the line ends.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            List<String> lines = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            return lines;
        } finally {
            // Closing the reader closes the stream passed in as well, so callers hand over
            // ownership of it.
            reader.close();
        }
    }

    /** Reads a playlist from, or writes one to, a JSON file in the app's files. */
    public static class PlaylistLoader {
        /** STARTED until read or write runs; a cancel from another thread sets CANCELLED. */
        public enum State {
            STARTED, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so a state written on another thread, such as CANCELLED, is seen by the thread
         * doing the work.
         */
        public volatile State state = State.STARTED;
        /** When the file read was last modified, in ms since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void read(Context context, String filename) throws IOException {
            // Marked RUNNING before any I/O; on a fresh loader a missing file or bad JSON leaves
            // json null, so finish records FAILED before the exception leaves.
            state = State.RUNNING;
            try {
                // File.lastModified returns 0 for a missing file; the open on the next line then
                // throws.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // The lines are rejoined with newlines before parsing, since readLines strips
                // them.
                json = new JSONObject(TextUtils.join("\n", readLines(context.openFileInput(filename))));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(json != null);
            }
        }

        /** The playlist that read found in the file. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Must follow a successful read(), which is what sets json.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // title, url and description may be absent and become null; source is required
                    // and must name an AudioItem.Source constant, else valueOf throws
                    // IllegalArgumentException rather than IOException.
                    items.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null),
                            AudioItem.Source.valueOf(track.getString("source"))));
                }
                // The constructor makes the first track current with order 0..n-1; the saved
                // shuffleMode is set only afterwards, so a restored SHUFFLE playlist plays that
                // order until reshuffle() is called.
                Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("folder", null), items);
                playlist.creator = json.optString("creator", null);
                playlist.info = json.optString("info", null);
                playlist.annotation = json.optString("annotation", null);
                playlist.image = json.optString("image", null);
                // shuffleMode and repeatMode are required keys; a missing one throws
                // JSONException, rethrown as IOException.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor to the file, replacing it. */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            boolean written = false;
            try {
                JSONArray tracks = new JSONArray();
                // Reads the enclosing playlist's private items directly, as a nested class may.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and come back as null through optString with a null fallback.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file, truncating it when it is opened.
                Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(json.toString());
                } finally {
                    out.close();
                }
                // Set only after the writer is closed, so a failure while closing also ends as
                // FAILED.
                written = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(written);
            }
        }

        /**
         * Only a RUNNING state is replaced, so a CANCELLED set by another thread during the work
         * is not overwritten by DONE or FAILED.
         */
        private void finish(boolean done) {
            if (state == State.RUNNING) {
                state = done ? State.DONE : State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from a screen's four string arrays, one track an entry, except that an
     * entry of the playlist type becomes the tracks its .m3u or .pls file lists. A playlist's id is
     * its folder (playlistPath), so the playlist manager's expander, which gets the id of the
     * screen's template, expands into the same folder.
     */
    public static class PlaylistExpander {
        /** The application, whose assets the managers' expanders read, as they get no Context. */
        private static Context appContext;

        public String playlistPath;
        public String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen that builds the playlist. */
        public String owner;
        private volatile PlaylistLoader.State state = PlaylistLoader.State.STARTED;
        private final List<AudioItem> items = new ArrayList<>();
        private Playlist playlist;

        public PlaylistExpander(Context context) {
            // The field is static, so every expander, including those built with the id and title
            // constructor, reads bundled list files through the last Context given here; one of
            // these must be constructed before expanding bundled lists.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            // The id doubles as the asset folder that bundled list files are read from.
            this.playlistPath = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            // The arrays must be parallel, with titles, descriptions and types at least as long as
            // files, since expand indexes them all by the files length.
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** The playlist of the tracks added so far. */
        public Playlist build() {
            // Each call builds a new Playlist from the current items; the constructor copies them,
            // so later expands don't change an earlier result.
            Playlist playlist = new Playlist(playlistPath, title, playlistPath, items);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Adds the entries' tracks; getPlaylist() then gives the playlist, or null if this failed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.RUNNING;
            try {
                // Cancellation is checked before each entry, so a cancel takes effect between
                // entries, not inside a list file being read.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        addListedTracks(files[i], titles[i], descriptions[i]);
                    } else {
                        // Any type other than "stream" or "file", including unknown ones, becomes
                        // an ASSET track.
                        items.add(new AudioItem(titles[i], files[i], descriptions[i],
                                TYPE_STREAM.equals(types[i]) ? AudioItem.Source.STREAM
                                        : TYPE_FILE.equals(types[i]) ? AudioItem.Source.FILE : AudioItem.Source.ASSET));
                    }
                }
                // A cancelled expand builds no playlist, so the result stays as it was before this
                // call.
                if (!isCancelled()) {
                    playlist = build();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // As in PlaylistLoader.finish, a CANCELLED state set meanwhile is kept.
                if (state == PlaylistLoader.State.RUNNING) {
                    state = playlist != null ? PlaylistLoader.State.DONE : PlaylistLoader.State.FAILED;
                }
            }
            return this;
        }

        /**
         * Adds the tracks an .m3u or .pls file lists, under the titles it gives them, else the
         * entry's title. An entry of a bundled file is a bundled file beside it; one at a URL plays
         * as a live stream unless the file gives it a length above 0.
         */
        private void addListedTracks(String file, String title, String description) throws IOException {
            // A "://" anywhere in the entry marks it remote; otherwise it is an asset path under
            // playlistPath.
            boolean remote = file.contains("://");
            List<String> lines = readLines(remote ? new URL(file).openStream()
                    : appContext.getAssets().open(playlistPath + "/" + file));
            // The format is chosen by extension alone; anything not ending in .pls is parsed as
            // .m3u.
            boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
            // Each entry: its url, title and length; a .pls numbers its entries.
            Map<String, String[]> entries = new LinkedHashMap<>();
            // next collects an .m3u entry's #EXTINF title and length until its URL line completes
            // it.
            String[] next = new String[3];
            for (String line : lines) {
                line = line.trim();
                Matcher m = PLS_LINE.matcher(line);
                if (pls && m.matches()) {
                    // Entries are keyed by their number, so File1, Title1 and Length1 fill one
                    // array in any order, and the LinkedHashMap keeps the order in which numbers
                    // first appear.
                    if (!entries.containsKey(m.group(2))) {
                        entries.put(m.group(2), new String[3]);
                    }
                    // The first letter picks the array slot: File to 0, Title to 1, Length to 2,
                    // so "Title2=Song" sets slot 1 of entry "2" to "Song".
                    int field = "ftl".indexOf(Character.toLowerCase(m.group(1).charAt(0)));
                    entries.get(m.group(2))[field] = m.group(3).trim();
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // After the 8-character "#EXTINF:" prefix, "#EXTINF:215,Artist - Song" gives
                    // length "215" and title "Artist - Song"; without a comma the whole rest is
                    // the length and the title is null.
                    next[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    next[1] = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    next[0] = line;
                    // .m3u entries are keyed 0, 1, 2 in arrival order; a new array follows so the
                    // next #EXTINF doesn't write into this entry.
                    entries.put(String.valueOf(entries.size()), next);
                    next = new String[3];
                }
            }
            for (String[] entry : entries.values()) {
                // A remote list resolves each entry against its own URL, so "b.mp3" in a list at
                // .../dir/list.m3u becomes .../dir/b.mp3, while an absolute entry is kept.
                String url = remote ? new URL(new URL(file), entry[0]).toString() : entry[0];
                AudioItem.Source source = AudioItem.Source.ASSET;
                if (url.contains("://")) {
                    // The length must hold a nonzero digit and only digits or dots: "215" gives
                    // FILE, while "-1", "0" or no length give STREAM.
                    source = entry[2] != null && entry[2].matches("[\\d.]*[1-9][\\d.]*")
                            ? AudioItem.Source.FILE : AudioItem.Source.STREAM;
                } else {
                    // A bundled entry is placed in the list file's folder: "a.mp3" in
                    // "lists/radio.m3u" becomes "lists/a.mp3", and a list file with no '/' adds no
                    // prefix.
                    url = file.substring(0, file.lastIndexOf('/') + 1) + url;
                }
                // Each track takes the entry's description, since the list files give none.
                items.add(new AudioItem(entry[1] != null ? entry[1] : title, url, description, source));
            }
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; a running expand sees it before its next entry, and the state
            // then stays CANCELLED.
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistLoader.State.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }
    }
}
