package com.zalriBex.remixenak;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a playlist: a track, or a podcast feed that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry is; the values of the {@code _track_types} arrays are these names.
     */
    enum Type {
        /** A file under assets/, in the playlist's folder. */
        ASSET,
        /** A file on a web server, which can be downloaded. */
        REMOTE_FILE,
        /** A live stream. */
        LIVE_STREAM,
        /** A podcast's RSS feed: the playlist expands it into its episodes. */
        PODCAST_FEED;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    final String uri;
    final String title;
    final String description;
    String artist = "";
    String album = "";
    String year = "";
    final Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return The one item that stands for no item. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** @return {@code true} if the URI is a web address that can be shared. */
    boolean isWebLink() {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** @return {@code true} if the item is a file on a web server. */
    boolean isDownloadable() {
        return type == Type.REMOTE_FILE && isWebLink();
    }

    /**
     * @return The URI trimmed, decoded and without trailing slashes, so that two spellings of
     * one address compare equal (ignoring case).
     */
    static String normalizeUri(String uri) {
        String result = Uri.decode(uri.trim());
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * @return {@code true} if both items are the same track: the same type and URI.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.type == b.type) && (a.uri != null) && (b.uri != null) &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), Type.valueOf(json.optString("type", Type.ASSET.name())));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtils.equal(uri, other.uri) &&
                ObjectUtils.equal(title, other.title) &&
                ObjectUtils.equal(description, other.description) &&
                ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album) &&
                ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
