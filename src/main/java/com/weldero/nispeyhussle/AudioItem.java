package com.weldero.nispeyhussle;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

// One playlist entry. Parcelable, so the activity can keep it in its state bundle and hand it to
// SetRingtoneService.
public class AudioItem implements Parcelable {

    /** The words of the Audio512875_track_types resource array, as constants. */
    public enum TrackType {
        LOCAL, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // "local", "remote", "stream" or "playlist", in any case.
        public static TrackType fromString(String s) {
            // A null string throws NullPointerException, and any word other than the four throws
            // IllegalArgumentException.
            return valueOf(s.toUpperCase(Locale.US));
        }
    }

    // Shared sentinel; no real item has an empty path.
    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.LOCAL);

    public String title;
    public String description;
    /** Asset path under the playlist's folder for LOCAL items, a URL otherwise. */
    public String path;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String path, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        path = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Reads the fields in exactly the order writeToParcel writes them, so a change to one must
        // be made to the other.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean isStream() {
        return trackType == TrackType.STREAM;
    }

    public boolean isLocal() {
        return trackType == TrackType.LOCAL;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    // Same path and type: items rebuilt from a reloaded playlist still count as the same.
    public boolean isSameItem(AudioItem other) {
        // Title, description and tags do not count toward sameness.
        return other != null && trackType == other.trackType && TextUtils.equals(path, other.path);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do.
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(path);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name and read back with valueOf, so trackType must not be null.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
