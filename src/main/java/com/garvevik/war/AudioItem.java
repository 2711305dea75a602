/*
 * A track's tags and source sit in public fields, and the Parcelable pair writes and reads them in
 * one fixed order, with the type sent as its enum name. Two kinds of sameness are offered: equals
 * compares every field, while isSameItem is looser and also matches items whose URLs differ only
 * in surrounding spaces, scheme or host case, or trailing slashes.
 */
package com.garvevik.war;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum TrackType {
        ASSET, LOCAL, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    /**
     * The no-argument constructor and the Parcel creator start from ASSET, so an item counts as an
     * asset until its type is set.
     */
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item without a track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the item links to a page or stream that is worth sharing: an http(s) URL. */
    public boolean hasDetails() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isPlayable() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same track: equal items, or items whose URLs are the same once normalised. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // When either URL is null only the equals check can match, since normalising is skipped.
        return a.equals(b) || (a.url != null && b.url != null
                && normalizeUrl(a.url).equals(normalizeUrl(b.url)));
    }

    /**
     * Trims the URL, lower-cases an http(s) scheme and host and drops a trailing slash, so
     * "HTTP://Example.com/a.mp3/" gives "http://example.com/a.mp3". The path keeps its case.
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme > 0 && s.substring(0, scheme).toLowerCase().startsWith("http")) {
            int slash = s.indexOf('/', scheme + 3);
            int end = slash < 0 ? s.length() : slash;
            s = s.substring(0, end).toLowerCase() + s.substring(end);
        }
        while (s.endsWith("/") && !s.endsWith("://")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && type == other.type
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashing the URL alone keeps the equals contract, as equal items have equal URLs; items
        // that differ only in other tags just share a hash.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        // The type goes last, as its name; createFromParcel reads in this same order, so both must
        // change together.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            // valueOf throws IllegalArgumentException for a name the enum lacks and
            // NullPointerException for a null one.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
