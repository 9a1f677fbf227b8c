/*
 * Instances are immutable, so the one shared EMPTY can be handed to every caller; the
 * package-private constructor means only code in this package builds the others.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * What a Shoutcast server's status page (7.html) tells of a live stream: its listeners, whether
 * the source is online, its bitrate and the song now playing.
 */
public class ShoutcastInfo {
    /**
     * All counts are zero and online is 0, so the empty info reads as an off-air stream with no
     * listeners.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** The stream status: non-zero when a source is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    /**
     * The arguments come in the status line's order, which the parser relies on.
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /** The info of a stream whose status page could not be had; callers compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song now playing, empty when the server names none. */
    public String getName() {
        return name;
    }
}
