package com.zalriBex.remixenak;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current track, its play order and its shuffle and repeat modes. The
 * activity and {@link AudioService} share it; {@link Audio578620_PlaylistManager} loads, expands and
 * saves it.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: the user asked, or the track came to its end. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    enum UpdateMode { AUTOMATIC }

    private static Random random;

    /** The playlist's name; versions of one playlist share it and its {@link #id}. */
    String name;
    String id;
    /** Class name of the activity that the playlist belongs to. */
    String sourceClassName;
    /** Folder under assets/ that holds the playlist's asset tracks. */
    String folder;
    Builder.Source origin;
    UpdateMode updateMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** Creation time of this version of the playlist. */
    long version;
    String title;
    String annotation;
    String creator;
    String image;
    /** The tracks that are played. */
    List<AudioItem> items = new ArrayList<>();
    /** The entries that the tracks came from, before feeds were expanded. */
    List<AudioItem> entries = new ArrayList<>();
    /** The play order while shuffling: track indexes. */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> entries, List<AudioItem> items) {
        this.name = id;
        this.id = id;
        // The name is "<folder>/<playlist>", so the asset folder is the part before the slash.
        this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
        this.entries = entries;
        this.items = items;
        this.version = System.currentTimeMillis();
    }

    /**
     * Creates the playlist that a {@link FileHandler} has loaded.
     */
    Playlist(FileHandler loader, Context context) {
        this(loader.json.optString("id"), new ArrayList<AudioItem>(), readItems(loader.json.optJSONArray("items")));
        JSONObject json = loader.json;
        entries.addAll(items);
        name = json.optString("name");
        sourceClassName = json.optString("sourceClassName");
        origin = json.has("origin") ? Builder.Source.valueOf(json.optString("origin")) : null;
        updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.optString("updateMode")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        version = json.optLong("version");
        title = json.optString("title");
        annotation = json.optString("annotation");
        creator = json.optString("creator");
        image = json.optString("image");
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
    }

    private static List<AudioItem> readItems(JSONArray array) {
        List<AudioItem> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(AudioItem.fromJson(array.optJSONObject(i)));
        }
        return result;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            itemArray.put(item.toJson());
        }
        JSONObject json = new JSONObject().put("name", name).put("id", id)
                .put("sourceClassName", sourceClassName).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("version", version).put("title", title)
                .put("annotation", annotation).put("creator", creator).put("image", image)
                .put("items", itemArray);
        if (origin != null) {
            json.put("origin", origin.name());
        }
        if (updateMode != null) {
            json.put("updateMode", updateMode.name());
        }
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * @return {@code true} if the app's track list holds a podcast feed, which the playlist
     * manager expands into its episodes.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio578620_track_types)) {
            if (AudioItem.Type.valueOf(type) == AudioItem.Type.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** Creates the random source that shuffling uses, once. */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** @return {@code true} if the other playlist is this one, in this or another version. */
    boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Puts the tracks in a new random order. */
    void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** @return The track index at a position of the play order. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.get(position);
    }

    /** @return The position of a track index in the play order, or -1 for an invalid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in the play order; before the first comes the
     * last when the playlist repeats. Without a current track it moves to the first.
     * @return The new current index, or -1 if there is no track to move to.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track after the current one in the play order. At a track's end ONE_TRACK
     * keeps the current track; after the last comes the first unless the repeat mode is OFF.
     * @return The new current index, or -1 if there is no track to move to.
     */
    int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the app's track arrays.
     */
    static final class Builder {
        /** Where the tracks come from. */
        enum Source { RESOURCES }

        String name;
        Source source;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
        }

        /** Adds the tracks of four arrays in matching order. */
        void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.addAll(toItems(files, titles, descriptions, types));
        }

        static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            List<AudioItem> result = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                result.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i])));
            }
            return result;
        }

        Playlist build() {
            Playlist playlist = new Playlist(name, new ArrayList<>(tracks), new ArrayList<>(tracks));
            playlist.sourceClassName = activityClassName;
            playlist.origin = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a file in the app's files, or loads one, with the time it was saved.
     */
    static final class FileHandler {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private JSONObject json;
        private final Playlist playlist;

        /** A handler that loads a playlist. */
        FileHandler() {
            this(null);
        }

        /** A handler that saves the playlist. */
        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A file that isn't a saved playlist leaves the state FAILED.
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject file = new JSONObject(text.toString());
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /** Writes the playlist to the file, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                timestamp = System.currentTimeMillis();
                writer.write(new JSONObject().put("timestamp", timestamp)
                        .put("playlist", playlist.toJson()).toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Expands a playlist's entries: each podcast feed becomes one track per episode, fetched from
     * the feed's RSS document; the other entries stay as they are.
     */
    static final class Expander {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        String title;
        String annotation;
        String creator;
        String image;
        private final String id;
        private List<AudioItem> entries;
        private final List<AudioItem> expanded = new ArrayList<>();
        private volatile HttpURLConnection connection;

        Expander(String id, List<AudioItem> entries) {
            this.id = id;
            this.entries = entries;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops the expansion, also in the middle of a feed's download. */
        void cancel() {
            state = State.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * Expands the entries of the four arrays, or the entries given when the arrays are null.
         * A feed that can't be fetched or read fails the whole expansion.
         * @return This expander, whose {@link #toPlaylist()} gives the result.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            if (files != null) {
                entries = Builder.toItems(files, titles, descriptions, types);
            }
            state = State.RUNNING;
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (entry.type == AudioItem.Type.PODCAST_FEED) {
                        fetchFeed(entry.uri);
                    } else {
                        expanded.add(entry);
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** Adds a track for each episode enclosure of the RSS feed at the address. */
        private void fetchFeed(String feedUri) throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUri).openConnection();
            connection = feedConnection;
            try (InputStream in = feedConnection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String feedTitle = "";
                String itemTitle = "";
                String itemDescription = "";
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = "";
                            itemDescription = "";
                            enclosure = null;
                        } else if ("title".equals(tag)) {
                            String text = parser.nextText();
                            if (inItem) {
                                itemTitle = text;
                            } else if (feedTitle.isEmpty()) {
                                feedTitle = text;
                            }
                        } else if ("description".equals(tag) && inItem) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(tag) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            AudioItem episode = new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.Type.REMOTE_FILE);
                            episode.album = feedTitle;
                            expanded.add(episode);
                        }
                    }
                }
            } finally {
                feedConnection.disconnect();
                connection = null;
            }
        }

        /** @return The expanded playlist, or {@code null} if the expansion didn't finish. */
        Playlist toPlaylist() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, entries, expanded);
            playlist.title = title;
            playlist.annotation = annotation;
            playlist.creator = creator;
            playlist.image = image;
            return playlist;
        }
    }
}
