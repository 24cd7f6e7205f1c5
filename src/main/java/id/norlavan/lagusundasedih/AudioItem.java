/*
 * Holds a track's display text, its URI and its Source, and carries them between components as a
 * Parcelable. The Source decides how the URI is treated: as an asset name, a remote URL that may
 * be cached, a live stream URL, or a list.
 */
package id.norlavan.lagusundasedih;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source comes from the page's track types array: a local asset, a
 * remote file, a live stream or an expandable list.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the name of each constant, in lower case, is its word in the track
     * types array.
     */
    public enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** An unknown word counts as a remote file. */
        static Source fromType(String type) {
            // Example: Live gives LIVE and video gives REMOTE; a null type matches no constant and
            // also gives REMOTE.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return REMOTE;
        }
    }

    /**
     * Blank title, description and URI in an ASSET item, with artist, album and year left null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String uri;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote files and live streams have a link that can be shared. */
    public boolean hasLink() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /** Only remote files can be downloaded into the offline cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean matchesTrack(AudioItem other) {
        // A null URI matches nothing, not even the same item; isSameTrack covers that case by
        // checking identity first.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null does not.
        return a == b || (a != null && a.matchesTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in a fixed order that createFromParcel reads back in the same order;
        // source goes as its constant name.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is null only until it is read back a few lines below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
