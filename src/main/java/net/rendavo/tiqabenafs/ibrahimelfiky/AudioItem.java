package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an episode, a live stream, a bundled asset or a file on this device.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the track type arrays. PODCAST is a feed that expands into EPISODEs.
     */
    public enum TrackType {
        ASSET, FILE, EPISODE, STREAM, PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The type named by a track type array entry, e.g. "podcast"; unknown names are EPISODEs.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) return type;
            }
            return EPISODE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, TrackType.EPISODE);

    public String uri;
    public String title;
    public String description;
    /**
     * Publication date as the feed gives it; see DateParser.
     */
    public String date;
    public String artist;
    public String album;
    /**
     * Length in seconds, 0 when unknown.
     */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no item"; it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both name the same uri.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSame(b);
    }

    public boolean isSame(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Reached over the network: an episode or a live stream.
     */
    public boolean isRemote() {
        return type == TrackType.EPISODE || type == TrackType.STREAM;
    }

    /**
     * A file on this device.
     */
    public boolean isLocal() {
        return type == TrackType.FILE;
    }

    /**
     * Bundled with the app, under the playlist's audio folder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Plays from this device without the cache: a local file or an asset.
     */
    public boolean isLocalMedia() {
        return isLocal() || isAsset();
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        date = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readInt();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
