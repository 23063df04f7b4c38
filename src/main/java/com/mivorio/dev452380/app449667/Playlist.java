/*
 * Keeps tracks in list order with a current index, and moves that index through step(), which
 * walks either the list or a lazily drawn shuffle order and wraps only under ALL_TRACKS. Saving
 * works by reflection: every public non-static field of Playlist and of AudioItem is written to
 * JSON under its name, with enums by name, and int, boolean, enum and string fields are read back
 * by type. So adding a public field adds it to the file. PlaylistFile does one load or one save
 * and tracks its state; PlaylistExpander collects tracks from resource arrays or RSS feeds, can be
 * cancelled from another thread, and build() copies its result into a plain Playlist.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with its playback cursor, order and repeat mode, and the details the playlist
 * managers carry from a source playlist to its expansion. PlaylistFile saves it as JSON in the
 * app's files and reads it back; PlaylistExpander builds it from a screen's resource arrays.
 */
public class Playlist {
    /** Track types of a screen's track_types array. */
    public static final String TYPE_REMOTE = "remote";
    public static final String TYPE_LIVE = "live";
    /** A podcast RSS feed: expanding replaces it by its items' enclosures. */
    public static final String TYPE_PODCAST = "podcast";

    public enum LoadMode { AUTOMATIC }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the current one finished. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    // Every public instance field is saved under its own name.
    public String id;
    public String title;
    /** The assets folder of the asset tracks: the id up to its last '/'. */
    public String folder;
    public String className;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track; step() then starts at position 0 of the order, which is
     * the first list entry, or the first shuffle entry under SHUFFLE.
     */
    public int currentIndex = -1;
    /** The playback position in the current track, in milliseconds. */
    public int position;
    public int defaultIconResId;
    /** The type of a track whose type entry is empty. */
    public String defaultTrackType;
    public boolean useIconResources;
    public int albumArtSettings;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String sourceUrl;
    public String sourceTitle;
    public String sourcePath;
    public String sourceType;
    public String artist;
    public String album;
    public String year;
    public String artwork;
    public String genre;
    public String creator;
    public String image;
    public String annotation;
    public String info;

    final List<AudioItem> items = new ArrayList<>();
    /** The track indexes in SHUFFLE order, drawn by shuffle(). */
    private List<Integer> shuffleOrder;

    /**
     * Whether any track of the given arrays must be fetched before it can be played.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only as many entries as both arrays have are checked, and a podcast type with an empty
        // file entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to prepare: playlists are plain objects compared in memory.
     */
    public static void prepareSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether index is the current track. */
    public boolean isCurrentIndex(int index) {
        // -1, or an index left past the end after tracks changed, never counts as current.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The key under which the cache keeps the track's saved position: its URI. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by AudioItem.isSameAs wins; -1 when there is none.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another playlist's null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same list order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks. */
    public boolean isEqualTo(Object other) {
        // Identity decides at once; otherwise the id must match and the tracks must match one by
        // one in order.
        return other == this || other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameItems((Playlist) other);
    }

    /**
     * Draws a new SHUFFLE order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Drawn with the default random source. Moving the current index to the front keeps it
        // first: with current 2 and a draw of [3,2,0,1], the order becomes [2,3,0,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the track to play next. When a track ended under ONE_TRACK it is played again; at
     * the end of the order the playlist starts over under ALL_TRACKS, and otherwise nothing is
     * left: false, and the current index stays.
     */
    public boolean advance(AdvanceReason reason) {
        // Repeating one track applies only to a track that ended; a manual advance, or no valid
        // current track, goes on to step().
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the track before the current one in the playback order; from the first track only
     * under ALL_TRACKS, to the last one.
     */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        List<Integer> order = null;
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // The order holds list indexes, so it is redrawn when it is missing or when the number
            // of tracks has changed.
            if (shuffleOrder == null || shuffleOrder.size() != n) {
                shuffle();
            }
            order = shuffleOrder;
        }
        // This is the current track's position in the order plus delta. With SHUFFLE order
        // [2,0,1], current 0 and delta 1, track 0 is at position 1, so at is 2 and the new current
        // index is order[2] = 1. With no valid current index, either direction starts at position
        // 0.
        int at = isValidIndex(currentIndex) ? (order == null ? currentIndex : order.indexOf(currentIndex)) + delta : 0;
        if (at < 0 || at >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps both ways: with n = 3, at = -1 becomes 2, the last position, and at = 3
            // becomes 0.
            at = (at + n) % n;
        }
        // Under SHUFFLE the position is mapped back to a list index.
        currentIndex = order == null ? at : order.get(at);
        return true;
    }

    private static List<Field> savedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // getFields() includes public fields inherited from superclasses. items and shuffleOrder
        // are not public, so they are never saved or copied through this list.
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Copies every public instance field of type from one object to another. */
    private static void copyFields(Class<?> type, Object from, Object to) {
        try {
            for (Field field : savedFields(type)) {
                // Values are assigned as they are, not cloned; Playlist's own fields are strings,
                // ints, booleans and enums.
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toJson(Object object) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : savedFields(object.getClass())) {
                Object value = field.get(object);
                // Enums are stored by name. A null value passed to JSONObject.put removes the key,
                // so a null field is left out of the file.
                json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T fromJson(JSONObject json, T object) throws JSONException {
        try {
            for (Field field : savedFields(object.getClass())) {
                String name = field.getName();
                Class type = field.getType();
                // A key that is missing leaves the field at the value the object already holds, so
                // a file lacking a field still loads.
                if (json.has(name)) {
                    // A wrong JSON type throws JSONException and an unknown enum name throws
                    // IllegalArgumentException; read() turns both into an IOException.
                    field.set(object, type == int.class ? json.getInt(name) : type == boolean.class ? json.getBoolean(name)
                            : type.isEnum() ? Enum.valueOf(type, json.getString(name)) : json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /**
     * Reads a playlist from and writes it to a JSON file in the app's files. One instance does
     * one job: the no-argument constructor a load, the other a save.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that another thread polling isRunning() and the other checks sees the latest
         * state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private String text;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try {
                InputStream in = new FileInputStream(file);
                // The timestamp is taken only after the file opened, so a missing file throws
                // before timestamp changes.
                timestamp = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is kept as text, and read() parses it later, so load must succeed
                // before read is called.
                text = bytes.toString("UTF-8");
                // finish() marks DONE only from RUNNING, so a state set to something else
                // meanwhile is kept.
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of the loaded file; IOException when it holds none. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                // The playlist's own fields come from the top-level object; the items key is not
                // applied here because items is not a public field.
                Playlist playlist = fromJson(json, new Playlist());
                // A file without an items array is not a playlist: getJSONArray throws, and read
                // reports an IOException.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // Each track starts as an AudioItem built from nulls and takes only the keys
                    // present in its JSON object.
                    playlist.items.add(fromJson(tracks.getJSONObject(i), new AudioItem(null, null, null, null)));
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // FileOutputStream replaces any earlier file of that name.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    JSONObject json = toJson(playlist);
                    JSONArray tracks = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        tracks.put(toJson(item));
                    }
                    // The playlist's fields and its tracks, under items, go into one object, the
                    // layout read() expects.
                    out.write(json.put("items", tracks).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist: its fields are those of the playlist it builds, and expand adds the
     * tracks of a screen's four arrays. A podcast entry is fetched over HTTP and replaced by the
     * enclosures of the feed's items; a feed that cannot be read fails the whole expansion, and
     * build then returns null.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * The first free-standing four-digit number in a pubDate becomes the track's year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * Uses PlaylistFile's states; volatile so that a cancel() from another thread is seen by
         * the loops in expand and addFeed.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId,
                                              int typesArrayId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Checking and setting under the lock means a cancel() that came first is never
            // overwritten by RUNNING.
            synchronized (this) {
                if (state == PlaylistFile.LoaderState.CANCELLED) {
                    return this;
                }
                state = PlaylistFile.LoaderState.RUNNING;
            }
            try {
                // Cancellation is checked before each entry, and tracks already added stay.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // An empty or missing type falls back to defaultTrackType; the types array may
                    // be shorter than files.
                    String type = i < trackTypes.length && trackTypes[i].length() > 0 ? trackTypes[i] : defaultTrackType;
                    String title = i < titles.length ? titles[i] : null;
                    if (TYPE_PODCAST.equals(type)) {
                        addFeed(files[i], title);
                    } else {
                        // "live" gives LIVE_STREAM and "remote" gives STREAM; any other type, null
                        // included, makes an ASSET track.
                        items.add(new AudioItem(files[i], title, i < descriptions.length ? descriptions[i] : null,
                                TYPE_LIVE.equals(type) ? PlayerType.LIVE_STREAM
                                        : TYPE_REMOTE.equals(type) ? PlayerType.STREAM : PlayerType.ASSET));
                    }
                }
                synchronized (this) {
                    // A cancel that came during the loop stays CANCELLED instead of being marked
                    // DONE.
                    if (state == PlaylistFile.LoaderState.RUNNING) {
                        state = PlaylistFile.LoaderState.DONE;
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A feed that fails stops the remaining entries, and build() then returns null.
                state = PlaylistFile.LoaderState.FAILED;
            }
            return this;
        }

        /**
         * Adds the items of an RSS feed that have an enclosure: the channel's title (or the
         * entry's) becomes their album, its author their artist.
         */
        private void addFeed(String url, String entryTitle) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to detect it from the document.
                parser.setInput(in, null);
                String album = entryTitle;
                String artist = null;
                AudioItem item = null;
                // Walks every parser event; the loop also stops on cancel, keeping the items found
                // so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item is kept only when it had an enclosure url.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Each item starts with the album and artist seen so far, so channel tags
                        // that come after an item do not reach it.
                        item = new AudioItem(null, null, null, PlayerType.STREAM);
                        item.album = album;
                        item.artist = artist;
                    } else if ("enclosure".equals(tag) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (item == null && parser.getDepth() == 3) {
                        if ("title".equals(tag)) {
                            // A channel title replaces the entry's title as album for the items
                            // that follow.
                            album = parser.nextText().trim();
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            artist = parser.nextText().trim();
                        }
                    } else if (item != null && ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag)
                            || "author".equals(tag) || "itunes:author".equals(tag))) {
                        // These tags fill the open item at any depth; nextText moves to the end
                        // tag, so the next event comes after it.
                        String text = parser.nextText().trim();
                        if ("title".equals(tag)) {
                            item.title = text;
                        } else if ("description".equals(tag)) {
                            item.description = text;
                        } else if ("pubDate".equals(tag)) {
                            Matcher year = YEAR.matcher(text);
                            item.year = year.find() ? year.group(1) : null;
                        } else {
                            // author and itunes:author override the channel artist for this item
                            // only.
                            item.artist = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The built playlist: a copy of this one's fields and tracks, with the folder taken from
         * the id when none is set; null when the expansion failed.
         */
        public Playlist build() {
            // FAILED is the only state that yields null; a cancelled or never-run expander still
            // builds, with whatever tracks it holds.
            if (state == PlaylistFile.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Copies only Playlist's public fields, so the expander's own state stays behind.
            copyFields(Playlist.class, this, playlist);
            // The AudioItem objects are shared with the expander, not copied.
            playlist.items.addAll(items);
            if (playlist.folder == null && id != null) {
                // The folder is the id up to its last '/': "music/rock/list" gives "music/rock",
                // and an id without '/' gives "".
                playlist.folder = id.substring(0, Math.max(0, id.lastIndexOf('/')));
            }
            return playlist;
        }

        public synchronized void cancel() {
            // Synchronized with the start of expand so a cancel is never lost; loops that are
            // running notice it at their next check.
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }
    }
}
