package com.melratia.fullsongwalkeraladin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file on a server or a live stream. It travels in
 * intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named as in the bundled track types array.
     */
    public enum TrackType {
        BUNDLED,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.BUNDLED);

    public String title;
    public String artist;
    public String composer;
    public String album;
    /**
     * The asset's name within the playlist's folder, or the url of a remote file or stream.
     */
    public String uri;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The item that stands for no track: it has no uri and no title.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or equal.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    /**
     * A uri as it compares with others: trimmed and with escapes decoded; "" for null.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    public boolean isAsset() {
        return trackType == TrackType.BUNDLED;
    }

    /**
     * True for a track fetched over http or https.
     */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True when the uri means something outside the app: for any track but a bundled one.
     */
    public boolean isShareable() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem that = (AudioItem) other;
        return ObjectUtil.equal(uri, that.uri) && ObjectUtil.equal(title, that.title)
                && ObjectUtil.equal(artist, that.artist) && ObjectUtil.equal(composer, that.composer)
                && ObjectUtil.equal(album, that.album) && ObjectUtil.equal(description, that.description)
                && trackType == that.trackType;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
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
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(composer);
        out.writeString(album);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.composer = in.readString();
            item.album = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
