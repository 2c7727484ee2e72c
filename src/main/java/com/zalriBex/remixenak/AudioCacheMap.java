package com.zalriBex.remixenak;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: what is known of each track, by URI, and the downloaded files, in one directory
 * on external storage. It holds at most its maximum number of items; the least recently used item
 * goes first, with its file.
 */
final class AudioCacheMap {

    /**
     * Told when an item leaves the map, with the path of its file and whether the file was
     * deleted.
     */
    interface EntryRemovalListener {
        void onEntryRemoved(String key, String strPath, boolean deleted);
    }

    /** The map that stands for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EntryRemovalListener removalListener;
    CacheServiceApi.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, EntryRemovalListener removalListener) {
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /** @return The directory that downloaded files are saved in. */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "remixenak").getAbsolutePath();
    }

    synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** @return The key's item, or {@link CacheItem#empty()} if there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /** @return The name of the key's file, or "" if it has none. */
    synchronized String getName(String key) {
        return getItem(key).filename;
    }

    /** @return The full path of the key's file, or "" if it has none. */
    synchronized String getPath(String key) {
        String name = getName(key);
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    /** @return A file name for the URI's download that no other URI's download has. */
    String createFilename(String uri) {
        String name = AudioCacheService.getItemNameFromPath(uri.replaceAll("[?#].*$", ""))
                .replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    void setValueAndStatus(String key, int value, CacheItem.Status status) {
        setValue(key, value);
        setStatus(key, status);
    }

    /** Sets the key's status and tells the status listener if it changed. */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheServiceApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Adds the other map's items that this one lacks, or holds without a file. */
    synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem own = items.get(entry.getKey());
            if (own == null || (!own.cached && entry.getValue().cached)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /** @return The key's item, added if it isn't in the map. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Removes the least recently used items, and their files, beyond the maximum size. */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            if (item.cached && !item.filename.isEmpty()) {
                File file = new File(getDirectory(), item.filename);
                boolean deleted = file.delete();
                EntryRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onEntryRemoved(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /** Writes the map's items to the file. */
    synchronized void save(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("filename", item.filename).put("cached", item.cached)
                        .put("local", item.isLocal).put("value", item.value));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** @return A map with the default size and the items that the file holds. */
    static AudioCacheMap load(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.filename = value.getString("filename");
                item.cached = value.getBoolean("cached");
                item.isLocal = value.getBoolean("local");
                item.value = value.getInt("value");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        map.trim();
        return map;
    }
}
