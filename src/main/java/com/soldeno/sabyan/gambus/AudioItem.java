/*
 * Describes one playlist track and carries it between components as a Parcelable. Track identity
 * is its type plus uri, used by the player to find the current track again. The parcel order is
 * type, uri, title, description, then the optional artist, album and year.
 */
package com.soldeno.sabyan.gambus;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it lives (its type and uri) and what to show for it. */
public class AudioItem implements Parcelable {

    /** The kinds of track named in the AudioNNN_track_types arrays. */
    public enum Type {
        /** A file inside the playlist's asset folder. */
        ASSET,
        /** A remote file (downloadable). */
        FILE,
        /** A remote live stream. */
        STREAM,
        /** A remote M3U playlist; expanding the playlist replaces it by its entries. */
        M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A placeholder that is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(Type.FILE, null, "", "");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a track fetched over http(s): a remote file or a live stream. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Whether sharing the track should include its link (only remote tracks have one). */
    public boolean shouldShareLink() {
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // Both uri and type must match, so an ASSET and a FILE with the same uri differ. A null
        // uri never matches, which keeps empty() from matching even another empty().
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same reference (even with a null uri), count as the same track.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match createFromParcel exactly, since parcel fields are read
        // back by position.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads take type, uri, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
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
