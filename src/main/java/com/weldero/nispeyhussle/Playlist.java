package com.weldero.nispeyhussle;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a current position and the play order that the shuffle and
 * repeat modes give to next/previous. Built from resources (PlaylistBuilder), read from and written
 * to a JSON file in internal storage (PlaylistLoader), or expanded from .m3u/.pls lists
 * (PlaylistExpander).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track completes; the next button still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /** MANUAL: the next button; COMPLETED: the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by all playlists; java.util.Random may be used from several threads.
     */
    private static final Random RANDOM = new Random();

    /** The builder's key, e.g. "Audio512875/playlist_951865_266178_512875". */
    public String id;
    public String title;
    /** Local items are assets at assets/<folder>/<path>. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public long startTime;
    public String format;
    public String description;
    public String author;

    private final List<AudioItem> items;
    /**
     * -1 means no current item: before play starts, or after the playlist has finished.
     */
    private int currentIndex = -1;
    // Play order under SHUFFLE, made by shuffle(); null until then.
    private int[] shuffleOrder;

    private Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        // Out of range, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked. An out-of-range index is kept, and currentItem() then returns null.
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String path) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null path finds the first item
            // without a path.
            if (TextUtils.equals(items.get(i).path, path)) {
                return i;
            }
        }
        return -1;
    }

    // The item's path is also its key in the audio cache.
    public String urlAt(int index) {
        final AudioItem item = itemAt(index);
        return item != null ? item.path : null;
    }

    public boolean isInQueue(int index) {
        // Only the current item counts as queued.
        return isValidIndex(index) && index == currentIndex;
    }

    // Same playlist, maybe another copy of it (e.g. reloaded from the file).
    public boolean matches(Playlist other) {
        // Two playlists without an id also match each other.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean sameContent(Playlist other) {
        // Only paths are compared, in order; titles and the other fields may differ.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).path, other.items.get(i).path)) {
                return false;
            }
        }
        return true;
    }

    public boolean sameAs(Object other) {
        // Identity only, unlike matches() and sameContent().
        return this == other;
    }

    // Makes a new random play order for SHUFFLE (inside-out Fisher-Yates).
    public void shuffle() {
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            // Each order is equally likely. With 3 items, draws 0, 0, 1 give {1, 2, 0}.
            final int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Replaced whole, and only here. Its length is the item count at the time it was made.
        shuffleOrder = order;
    }

    // Playlists are changed in place on the caller's thread, so there is nothing to prepare; the
    // activity calls this before it carries the service's position over to a new playlist.
    public static void beginUpdate() {
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The mode can be set without shuffle(), e.g. from the preferences after a load.
            if (shuffleOrder == null) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL plays in list order, from a fresh array on each call.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    // Position of the current item in the play order, -1 when there is none.
    private static int positionIn(int[] order, int index) {
        // A linear search. It also gives -1 when currentIndex is not in the order.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    public void advance(AdvanceReason reason) {
        final int[] order = playOrder();
        if (order.length == 0) {
            return;
        }
        // Only on COMPLETED. Pressing next under ONE_TRACK still moves on, and with no current
        // track it starts the first.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return; // the same track plays again
        }
        // With order {2, 0, 1} and current item 0: position 1 + 1 = 2, so the current item becomes
        // 1.
        int position = positionIn(order, currentIndex) + 1; // from -1 this is the first
        if (position >= order.length) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else if (reason == AdvanceReason.COMPLETED) {
                currentIndex = -1; // the playlist has finished
                return;
            } else {
                // A MANUAL advance past the end without ALL_TRACKS stays on the last item.
                position = order.length - 1;
            }
        }
        currentIndex = order[position];
    }

    public void previous() {
        final int[] order = playOrder();
        if (order.length == 0) {
            return;
        }
        // From -1 this gives -2, which the check below turns into the first or the last item.
        int position = positionIn(order, currentIndex) - 1;
        if (position < 0) {
            // Only ALL_TRACKS wraps to the last item; otherwise previous stays on the first.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[position];
    }

    // True when any entry is a .m3u/.pls list that PlaylistExpander has to fetch.
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayRes);
        final String[] files = res.getStringArray(filesArrayRes);
        // types must be at least as long as files, or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    // The part of the key before the first "/", or "" when there is none.
    private static String folderOf(String key) {
        final int slash = key == null ? -1 : key.indexOf('/');
        // "Audio512875/playlist_951865" gives "Audio512875". A key without "/", or a null key,
        // gives "".
        return slash < 0 ? "" : key.substring(0, slash);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            // Read as UTF-8, the encoding write() uses.
            final Reader reader = new InputStreamReader(in, "UTF-8");
            final StringBuilder text = new StringBuilder();
            final char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } finally {
            // The caller's stream is closed here even when reading fails.
            in.close();
        }
    }

    // JSON has no null strings: a missing or null value reads back as null.
    private static String string(JSONObject json, String name) {
        // optString turns other values into text, e.g. the number 1999 reads back as "1999".
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * Collects settings and items. build() copies the item list into a new Playlist, so later
     * changes to the builder do not reach it.
     */
    public static class PlaylistBuilder {
        public String key;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        // Set only by PlaylistExpander, which copies them from the playlist being expanded.
        private String title;
        private long startTime;
        private String format;
        private String description;
        private String author;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        private PlaylistBuilder() {
        }

        // The four arrays are parallel: entry i of each describes item i.
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types must each have at least files.length entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The folder comes from the key, and a built playlist has no current item (index -1).
            final Playlist playlist = new Playlist(key, title, folderOf(key), new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.startTime = startTime;
            playlist.format = format;
            playlist.description = description;
            playlist.author = author;
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in internal storage. The managers run it
     * on their worker thread and cancel it from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * Also used by PlaylistExpander for its own state.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (ms), known after open() or write(). */
        public long timestamp;

        private final Playlist playlist; // the one to write
        private JSONObject json; // what open() read

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isOpening() {
            return state == LoaderState.PENDING;
        }

        public boolean isReading() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.ERROR;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // Reads the file and its timestamp; read() then builds the playlist from it.
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before open() reads nothing and json stays null, so read() may
            // only follow an open() that returned normally.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                json = new JSONObject(readText(context.openFileInput(filename)));
                // A file without "timestamp" fails with ERROR.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) { // FileNotFoundException when there is no such file
                state = LoaderState.ERROR;
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(string(entry, "title"), string(entry, "description"),
                            string(entry, "path"), AudioItem.TrackType.fromString(entry.getString("type")));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    items.add(item);
                }
                final Playlist result = new Playlist(string(json, "id"), string(json, "title"), string(json, "folder"), items);
                result.startTime = json.getLong("startTime");
                result.format = string(json, "format");
                result.description = string(json, "description");
                result.author = string(json, "author");
                // The saved index is not checked against the item count; currentItem() gives null
                // when it is out of range.
                result.currentIndex = json.getInt("currentIndex");
                // A cancel that arrives during read() stays CANCELLED, but the playlist is still
                // returned.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.DONE;
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) { // IllegalArgumentException: unknown type
                state = LoaderState.ERROR;
                throw new IOException(e);
            }
        }

        // Shuffle and repeat modes are not saved: the activity keeps them in its preferences.
        public void write(Context context, String filename) throws IOException {
            // There is no cancel check here, unlike in open(); state becomes RUNNING whatever it
            // was.
            state = LoaderState.RUNNING;
            try {
                // Set before writing, so timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops a null value, so these keys are simply absent, and
                    // string() reads them back as null.
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("path", item.path)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.trackType.name()));
                }
                final JSONObject out = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("startTime", playlist.startTime)
                        .put("format", playlist.format)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
                final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each "playlist" entry (an .m3u or .pls
     * URL) by the streams the list names. Runs on the manager's worker thread; cancel() comes from
     * the main thread and is seen between entries.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public long startTime;
        public String format;
        public String description;
        public String author;

        /**
         * Uses the same states as the loader; stays PENDING until expand() begins.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isStarted() {
            // True only before expand() has been called.
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isExpanding() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came before expand() is kept, so the loop below adds no items.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            final PlaylistBuilder builder = new PlaylistBuilder();
            builder.key = id;
            builder.title = title;
            builder.startTime = startTime;
            builder.format = format;
            builder.description = description;
            builder.author = author;
            // A fetch in progress is not interrupted, so a cancel waits for it, up to the connect
            // and read timeouts.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    builder.items.addAll(fetchStreams(files[i], titles[i], descriptions[i]));
                } else {
                    builder.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            // A cancelled expansion still returns the builder with the items added so far.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return builder;
        }

        // The streams of an .m3u or .pls list; none when the list can't be fetched.
        private static List<AudioItem> fetchStreams(String url, String title, String description) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // 15 s each. A timeout is an IOException and adds no streams for this entry.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Only 200 counts; any other code, including other 2xx, is treated as an
                    // unreachable list.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new FileNotFoundException(url + ": HTTP " + connection.getResponseCode());
                    }
                    return parseList(url, readText(connection.getInputStream()), title, description);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A list that fails adds no items, and the other entries are still expanded.
                return Collections.emptyList();
            }
        }

        /**
         * .pls: FileN=url and TitleN=title lines, in N order. .m3u: one URL per line, each titled by
         * the #EXTINF line before it. Entries without a title of their own take the list's title.
         */
        private static List<AudioItem> parseList(String url, String text, String title, String description) throws IOException {
            // A .pls is recognised by its extension or by a leading "[playlist]"; everything else
            // is parsed as .m3u.
            final boolean pls = url.toLowerCase(Locale.US).endsWith(".pls")
                    || text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            final TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>(); // {url, title}
            String extinf = null;
            // Splits on both LF and CRLF line ends.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    final int eq = line.indexOf('=');
                    // Lower-cased, so "File1" and "file1" are the same key. A line without "="
                    // gets "" and is skipped.
                    final String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase(Locale.US);
                    final boolean isFile = key.startsWith("file");
                    if (isFile || key.startsWith("title")) {
                        try {
                            // "file12" gives 12, while "filex" throws and the line is skipped.
                            final int n = Integer.parseInt(key.substring(isFile ? 4 : 5));
                            // Sorted by N whatever the line order; a repeated N keeps the last
                            // value.
                            String[] entry = entries.get(n);
                            if (entry == null) {
                                entry = new String[2];
                                entries.put(n, entry);
                            }
                            // Split at the first "=", so a URL with "=" in its query stays whole.
                            entry[isFile ? 0 : 1] = line.substring(eq + 1).trim();
                        } catch (NumberFormatException e) {
                            // not an entry line
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // "#EXTINF:123,Artist - Song" gives "Artist - Song"; without a comma there is
                    // no title.
                    extinf = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Keys count 0, 1, 2 in line order, so m3u entries keep their order in the
                    // TreeMap.
                    entries.put(entries.size(), new String[] { line, extinf });
                    // An #EXTINF title applies only to the next URL line.
                    extinf = null;
                }
            }
            final List<AudioItem> items = new ArrayList<AudioItem>();
            // A list at .../music/list.m3u naming "a.mp3" gives .../music/a.mp3. A malformed entry
            // throws, and the whole list then adds no items.
            final URL base = new URL(url);
            for (String[] entry : entries.values()) {
                // A TitleN without a FileN adds nothing.
                if (entry[0] != null) {
                    // URLs in the list may be relative to the list's own URL.
                    items.add(new AudioItem(TextUtils.isEmpty(entry[1]) ? title : entry[1], description,
                            new URL(base, entry[0]).toString(), AudioItem.TrackType.STREAM));
                }
            }
            return items;
        }
    }
}
