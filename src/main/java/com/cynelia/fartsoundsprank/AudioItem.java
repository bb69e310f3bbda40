package com.cynelia.fartsoundsprank;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Where the sound lives is told by its {@link Type}: an asset in
 * the playlist's folder, a file on the device, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The words of the Audio&lt;N&gt;_track_types arrays are these names in
     * lower case: "asset", "file", "url", "stream".
     */
    public enum Type {
        ASSET,
        FILE,
        URL,
        STREAM;

        static Type of(String word) {
            return valueOf(word.toUpperCase(Locale.US));
        }

        /**
         * Remote tracks are reached over the network, so their uri is a link that can be shared.
         */
        boolean isRemote() {
            return this == URL || this == STREAM;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String description;
    /**
     * The asset's file name within the playlist's folder, a file path, or a remote URL.
     */
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * An item that is the same track as no other, for comparing rows when nothing is playing.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean hasShareableUrl() {
        return type.isRemote();
    }

    /**
     * A remote file can be downloaded into the cache; a live stream has no end to download.
     */
    boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * True for another instance of the same track, as in a playlist loaded again from its file.
     */
    boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
