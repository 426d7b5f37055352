package com.mivorio.dev528355.app506243;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The location is an asset path (relative to the playlist folder), or a
 * URL for remote files and live streams.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The location: the asset path or the URL. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded for offline use; a live stream cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the share text includes the location: true for a URL, false for an asset. */
    public boolean hasUrl() {
        return type != TrackType.ASSET;
    }

    /** Same location and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
