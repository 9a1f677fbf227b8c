/*
 * Describes one playable track and passes between components as a Parcelable. The source decides
 * what can be done with a track. An asset can be neither shared nor cached; a file with a url can
 * be both; a stream with a url can be shared but not cached. Items are compared by source, url and
 * title only.
 */
package com.zenrizo.dhevyreggaecover;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled in the app's assets (its url is relative to the
 * playlist's folder), a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * With a null url this item is neither shareable nor cacheable.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other would put values into the wrong fields.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A track that others can open from its url. */
    public boolean isShareable() {
        return source != Source.ASSET && !TextUtils.isEmpty(url);
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.FILE && !TextUtils.isEmpty(url);
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * Description, album, artist and year are ignored, so two items with the same source, url and
     * title match even when their metadata differ.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while a null and an item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The source is written by its name, so reordering the enum constants does not change how
        // existing parcels are read.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
