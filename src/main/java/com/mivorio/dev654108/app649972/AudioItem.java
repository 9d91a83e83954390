package com.mivorio.dev654108.app649972;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. An asset's uri is relative to the playlist's folder; any other
 * uri is a URL. Parcelable, so a screen can keep it in its saved state and hand it to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track entry is, as named in a playlist's track types array (case is ignored).
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A whole file at a URL, which can be downloaded to the cache. */
        REMOTE,
        /** A stream at a URL that has no end. */
        LIVE_STREAM,
        /** A playlist file (.m3u or .pls, an asset or a URL) that is expanded into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by name; when the name is empty or unknown it is told from the uri: a
         * .m3u or .pls file is a playlist, a URL a remote file, anything else an asset.
         */
        static TrackType fromName(String name, String uri) {
            if (name != null) {
                for (TrackType type : values()) {
                    // The name is trimmed and case is ignored, so " remote " gives REMOTE.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            // A null uri counts as "" and so is an ASSET.
            String lower = uri != null ? uri.toLowerCase() : "";
            if (lower.endsWith(".m3u") || lower.endsWith(".pls")) {
                return PLAYLIST;
            }
            return isUrl(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * Its uri is empty, so isSameItem is false even against itself. Only areSame, through ==,
     * matches it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /** Tag details, or null where the track has none. */
    public String album, artist, year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one item that stands for "no item"; no track of a list is the same item as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or a and b are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or one instance twice, count as the same even when the uri is empty.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** Same track: the same non-empty uri and the same type. */
    public boolean isSameItem(AudioItem other) {
        // An empty or null uri matches nothing. The same uri with another type, such as REMOTE and
        // LIVE_STREAM, is a different track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    /** Assets live only inside the app; only a track at a URL can be shared. */
    public boolean hasShareableUri() {
        return isUrl(uri);
    }

    /** Only a whole remote file can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    static boolean isUrl(String uri) {
        String lower = uri != null ? uri.toLowerCase() : "";
        // Only http and https count, and scheme case is ignored.
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // Read back with valueOf, so the field order here must match createFromParcel.
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so uri, title and description are read in the
            // order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
