package com.weldero.nispeyhussle;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, one per URL (the key). Concurrent, because the saver and the list
 * sync read it on worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface OnDeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** Placeholder for "no map"; the service never attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setState on the caller's thread, after the record has changed; null means
     * nobody listens.
     */
    public CacheConnectionTask.StatusListener statusListener;
    public OnDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Adds the other map's records that this one lacks; records this map has win. */
    public void merge(AudioCacheMap other) {
        // Records are shared, not copied: afterwards both maps hold the same CacheItem objects, so
        // a change through one map shows in the other.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean contains(String key) {
        // ConcurrentHashMap rejects null keys, so a null key counts as absent instead of throwing.
        return key != null && items.containsKey(key);
    }

    /** The record for the key, or a fresh empty one when there is none. */
    public CacheItem getItem(String key) {
        // Same null rule as contains.
        final CacheItem item = key == null ? null : items.get(key);
        // The fresh record is not put in the map, so changing it changes nothing; use the setters
        // to store values.
        return item != null ? item : CacheItem.empty();
    }

    // The setters create the record when the key is new.
    private CacheItem itemFor(String key) {
        // There is no null check here, so a null key reaches ConcurrentHashMap and throws.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean isCached(String key) {
        return getItem(key).merged;
    }

    public void setCached(String key, boolean cached) {
        itemFor(key).merged = cached;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        itemFor(key).state = state;
        // The record already holds the new state when the listener runs.
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    public void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** Absolute path of the key's file in the cache directory, or "" before it has a file name. */
    public String getPath(String key) {
        final String fileName = getItem(key).fileName;
        // No file name yet gives "" rather than the bare directory path.
        if (fileName == null || fileName.length() == 0) return "";
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** The cache directory, a folder in the public music directory of external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A name that stays the same for the same URL: the URL's hash, plus the extension of its last
     * path segment so players still recognise the format.
     */
    public String createFileName(String key) {
        String name = key;
        // The query is cut first, then the fragment, then everything up to the last '/'.
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        // The hash is of the whole key, query included. %08x prints a negative hash as two's
        // complement, so a hash of -1 gives "ffffffff.mp3".
        return String.format("%08x", key.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    /** Writes the records as JSON text to the named file in internal storage. */
    public void write(Context context, String file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // state must not be null here. Its name is what read turns back into a CacheState with
            // valueOf.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("merged", item.merged)
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any earlier contents of the file with this write.
        final OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            // UTF-8, matching how read decodes the file.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write. Throws FileNotFoundException when the file is missing, and
     * JSONException or IllegalArgumentException (unknown state) on bad data.
     */
    public static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        // The whole file is read into memory before parsing, in 8 KB chunks.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(file);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // A map that is read carries no listeners; the caller attaches them if it needs them.
        final AudioCacheMap map = new AudioCacheMap(null);
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject fields = json.getJSONObject(key);
            final CacheItem item = CacheItem.empty();
            // An unknown state name throws IllegalArgumentException. A missing field throws
            // JSONException.
            item.state = CacheItem.CacheState.valueOf(fields.getString("state"));
            item.fileName = fields.getString("fileName");
            item.merged = fields.getBoolean("merged");
            item.progress = fields.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
