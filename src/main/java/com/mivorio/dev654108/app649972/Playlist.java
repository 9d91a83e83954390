package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one playlist screen, the current track and the order they play in. A playlist's
 * id is its asset path, the folder its asset tracks are read from, so a list rebuilt or loaded
 * from its id is the same list.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What moves the list on: the user, or a track that came to its end. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /** How the screen gets its list refreshed. */
    public enum LoadMode {
        AUTOMATIC
    }

    /** Held by every change of the current track or play order, see prepareForSync. */
    private static final Object LOCK = new Object();
    private static final Random RANDOM = new Random();

    public final String id;
    public final String title;
    public final String description, category, author, imageUrl;
    /** Asset folder that the uris of asset tracks are relative to. */
    public final String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    final LoadMode loadMode;
    final String ownerClassName;

    private final List<AudioItem> items;
    /** Track indexes in the order SHUFFLE plays them. */
    private int[] order;
    /**
     * -1 means there is no current track; every setter keeps the value at -1 or at a valid index.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        // The id falls back to the asset path. When both are null, the id is null and isSameAs
        // matches only the same object.
        id = builder.id != null ? builder.id : builder.assetPath;
        title = builder.title;
        description = builder.description;
        category = builder.category;
        author = builder.author;
        imageUrl = builder.imageUrl;
        folder = builder.assetPath;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        loadMode = builder.loadMode;
        ownerClassName = builder.ownerClassName;
        // A copy, so later changes to the builder's list do not reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
        // An out-of-range index, e.g. from a saved file, leaves no current track instead of
        // failing.
        if (isValidIndex(builder.currentIndex)) {
            currentIndex = builder.currentIndex;
        }
        // A given order is kept only if it is a permutation of 0..size-1. For 3 tracks, [2,0,1] is
        // kept, while [0,0,1] or [0,1] is rebuilt.
        if (isOrderOf(builder.order, items.size())) {
            order = builder.order.clone();
        } else {
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            // Runs after currentIndex is set, so the current track leads the new shuffled order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
        }
    }

    private static boolean isOrderOf(int[] order, int count) {
        if (order == null || order.length != count) {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (int index : order) {
            // An out-of-range or repeated index rejects the whole order.
            if (index < 0 || index >= count || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * True when any entry of the arrays is a playlist file, which has to be expanded into its
     * tracks by the playlist manager; the other lists are built from the arrays on the spot.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than the files array; a missing type is passed as
            // null.
            String type = i < types.length ? types[i] : null;
            if (AudioItem.TrackType.fromName(type, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for a change of the current track or play order in progress on another thread (the
     * player service moving on, a shuffle) and makes it visible here, before lists are compared.
     */
    public static void prepareForSync() {
        // Acquiring the lock waits for any thread holding it. Releasing and acquiring it makes
        // that thread's writes under the lock visible to this one.
        synchronized (LOCK) {
            // entering and leaving the lock is the whole job
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, the key the cache knows it by; null outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    public boolean isCurrentIndex(int index) {
        // An index of -1 never matches, because validity is checked first.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item object, -1 if the list does not hold it. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares identity, not equality, so a copy of the item gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this uri, -1 if there is none. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Returns the first match; later tracks with the same uri are never found.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int playIndexAt(int position) {
        // Maps a position in play order to a track index. Under SEQUENTIAL the two are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition(int index) {
        // A linear search. Under SEQUENTIAL an index is its own position.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Moves to the track that plays next (in shuffled order under SHUFFLE). With no current track
     * it moves to the first. A track that ends by itself under ONE_TRACK plays again; past the
     * last track the list starts over under ALL_TRACKS and, for a manual move, ONE_TRACK, and
     * stays put under OFF.
     *
     * @return false when there was no track to move to
     */
    public boolean moveToNext(AdvanceType trigger) {
        synchronized (LOCK) {
            int count = items.size();
            if (count == 0) {
                return false;
            }
            if (!isValidIndex(currentIndex)) {
                // Starts at the first track in play order, e.g. with order [2,0,1] under SHUFFLE
                // it starts at track 2.
                currentIndex = playIndexAt(0);
                return true;
            }
            // The index stays as it is, and true is returned so the same track plays again.
            if (trigger == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // e.g. order [2,0,1] with current track 0 is position 1, so the next position is 2,
            // which is track 1.
            int position = playPosition(currentIndex) + 1;
            if (position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS && repeatMode != RepeatMode.ONE_TRACK) {
                    // Under OFF the end of the list returns false and leaves the current track
                    // unchanged.
                    return false;
                }
                position = 0;
            }
            currentIndex = playIndexAt(position);
            return true;
        }
    }

    /**
     * Moves to the track played before the current one; before the first track it goes round to
     * the last unless repeat is OFF.
     *
     * @return false when there was no track to move to
     */
    public boolean moveToPrevious() {
        synchronized (LOCK) {
            int count = items.size();
            if (count == 0) {
                return false;
            }
            if (!isValidIndex(currentIndex)) {
                currentIndex = playIndexAt(0);
                return true;
            }
            // There is no trigger here, so ONE_TRACK wraps round just like ALL_TRACKS.
            int position = playPosition(currentIndex) - 1;
            if (position < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS && repeatMode != RepeatMode.ONE_TRACK) {
                    return false;
                }
                position = count - 1;
            }
            currentIndex = playIndexAt(position);
            return true;
        }
    }

    /**
     * Draws a new play order for SHUFFLE. The current track leads it, so shuffling does not move
     * away from what is playing. The tracks keep their indexes.
     */
    public void shuffle() {
        synchronized (LOCK) {
            int[] newOrder = new int[items.size()];
            for (int i = 0; i < newOrder.length; i++) {
                newOrder[i] = i;
            }
            for (int i = newOrder.length - 1; i > 0; i--) {
                // j runs from 0 to i inclusive, which makes every order equally likely.
                int j = RANDOM.nextInt(i + 1);
                int swap = newOrder[i];
                newOrder[i] = newOrder[j];
                newOrder[j] = swap;
            }
            // The current track is swapped to the front, e.g. [3,1,0,2] with current track 0
            // becomes [0,1,3,2].
            if (isValidIndex(currentIndex)) {
                for (int position = 0; position < newOrder.length; position++) {
                    if (newOrder[position] == currentIndex) {
                        newOrder[position] = newOrder[0];
                        newOrder[0] = currentIndex;
                        break;
                    }
                }
            }
            // The order is replaced in one assignment once the new array is complete.
            order = newOrder;
        }
    }

    /** True when other plays the same tracks one after another in the same order as this list. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Compares in play order, so lists that hold their tracks at different indexes still
            // match when they play them in the same sequence.
            if (!AudioItem.areSame(items.get(playIndexAt(position)), other.items.get(other.playIndexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** The same list: this one, or one with the same id, even when refreshed or reordered since. */
    public boolean isSameAs(Playlist other) {
        // When the ids are null, only the same object counts as the same list.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Other can stand in for this list as it is: the same list with the same tracks at the same
     * indexes and the same current track.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // The repeat mode, shuffle mode and play order are not compared; the current track is.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects what a playlist is made of and builds it.
     */
    public static class Builder {
        public String id;
        public String title;
        public String description, category, author, imageUrl;
        /** Asset folder of the list; also its id when no id is given. */
        public String assetPath;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen the list belongs to. */
        public String ownerClassName;
        final List<AudioItem> items = new ArrayList<AudioItem>();
        int currentIndex = -1;
        int[] order;

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a list from a screen's track arrays, turning each playlist file entry (.m3u or .pls,
     * an asset under the asset path or a URL) into the tracks it lists and keeping the other
     * entries as they are. It can be cancelled from another thread while it runs.
     */
    public static class PlaylistExpander extends Builder {
        private static final int TIMEOUT_MILLIS = 15000;

        private final Context context;
        /**
         * These are volatile because cancel and the state queries may run on another thread than
         * expand.
         */
        private volatile boolean started, finished, cancelled, failed;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /** For the list with this id, which is also its asset path. */
        public PlaylistExpander(Context context, String id, String title) {
            this(context);
            this.id = id;
            this.title = title;
            this.assetPath = id;
        }

        /** Adds the entries of the four arrays, as expand does. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
            return this;
        }

        /**
         * Adds one track per entry, or the tracks of an entry that is a playlist file. When a
         * playlist file cannot be read, build gives null. Stops at the next entry or line once
         * cancelled.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                // cancelled is checked before each entry. Entries already added are kept, and
                // build still returns the partial list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = files[i];
                    // A missing title falls back to the file name, and a missing description to
                    // "".
                    String title = i < titles.length ? titles[i] : file;
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null, file);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            addPlaylistFile(file, description);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The remaining entries are still read, but build then returns null.
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(file, title, description, type));
                    }
                }
            } finally {
                // Set even when an exception escapes, so isRunning turns false.
                finished = true;
            }
            return this;
        }

        /** Null when a playlist file could not be read. */
        @Override
        public Playlist build() {
            return failed ? null : super.build();
        }

        private void addPlaylistFile(String file, String description) throws IOException {
            URL base = null;
            InputStream in;
            if (AudioItem.isUrl(file)) {
                // Relative entries of a playlist at a URL are resolved against that URL. Both
                // timeouts are 15 s.
                base = new URL(file);
                URLConnection connection = base.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(assetPath != null && assetPath.length() > 0 ? assetPath + "/" + file : file);
            }
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                // A cancel stops the reading, but the lines already read are still turned into
                // tracks.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                reader.close();
            }
            // Asset entries are relative to the playlist file's own folder.
            String assetDir = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            // A first line of "[playlist]", in any case, marks a PLS file. Anything else,
            // including an empty file, is read as M3U.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                addPls(lines, base, assetDir, description);
            } else {
                addM3u(lines, base, assetDir, description);
            }
        }

        /** M3U: one uri a line; an #EXTINF:length,title line names the uri after it. */
        private void addM3u(List<String> lines, URL base, String assetDir, String description)
                throws IOException {
            String title = null;
            int length = 0;
            for (String line : lines) {
                // Compared ignoring case; 8 is the length of "#EXTINF:". e.g. "#EXTINF:-1,Radio"
                // gives length -1 and title "Radio".
                if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String lengthText = comma >= 0 ? line.substring(8, comma) : line.substring(8);
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    try {
                        length = Integer.parseInt(lengthText.trim());
                    } catch (NumberFormatException e) {
                        // An unreadable length becomes 0, so the entry is not taken for a live
                        // stream.
                        length = 0;
                    }
                } else if (!line.startsWith("#")) {
                    addEntry(line, title, length, base, assetDir, description);
                    // Reset, so that an #EXTINF line applies to only the uri that follows it.
                    // Other # lines leave it pending.
                    title = null;
                    length = 0;
                }
            }
        }

        /** PLS: FileN, TitleN and LengthN keys, played in the order of N. */
        private void addPls(List<String> lines, URL base, String assetDir, String description)
                throws IOException {
            // Sorted by N as a number, so File2 plays before File10.
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Lines without an '=', or with nothing before it, are skipped.
                if (equals <= 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                // Keys such as "numberofentries" or "version" match no field and are skipped.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                try {
                    // 4, 5 and 6 are the lengths of "file", "title" and "length". A bare "file" or
                    // a key like "filex" fails to parse and is skipped.
                    int number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                    if (!entries.containsKey(number)) {
                        entries.put(number, new String[3]);
                    }
                    // A repeated key overwrites the earlier value.
                    entries.get(number)[field] = value;
                } catch (NumberFormatException e) {
                    // not a numbered key
                }
            }
            for (String[] entry : entries.values()) {
                // Entries without a FileN line are dropped.
                if (entry[0] != null) {
                    int length = 0;
                    try {
                        length = entry[2] != null ? Integer.parseInt(entry[2]) : 0;
                    } catch (NumberFormatException e) {
                        length = 0;
                    }
                    addEntry(entry[0], entry[1], length, base, assetDir, description);
                }
            }
        }

        /** A URL with a length below 0 is a live stream; a relative uri follows its playlist file. */
        private void addEntry(String uri, String title, int length, URL base, String assetDir, String description)
                throws IOException {
            AudioItem.TrackType type;
            if (AudioItem.isUrl(uri) || base != null) {
                uri = base != null ? new URL(base, uri).toString() : uri;
                type = length < 0 ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE;
            } else {
                // Asset entries are always ASSET, whatever their length.
                uri = assetDir + uri;
                type = AudioItem.TrackType.ASSET;
            }
            if (title == null || title.length() == 0) {
                // With no title, the last path segment is used, e.g. ".../song.mp3" gives
                // "song.mp3".
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            items.add(new AudioItem(uri, title, description, type));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            // A list cancelled before it started is not pending.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // Once finished it is never running again, whether or not it was cancelled.
            return started && !finished;
        }
    }

    /**
     * A playlist saved as JSON in a file of the app's files dir, with the time it was saved, which
     * the playlist managers weigh against their maximum age.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile FileState state = FileState.PENDING;
        /** When the loaded or saved playlist was saved, as milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        /** For loading. */
        public PlaylistFile() {
        }

        /** For saving playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the named file and its save time. Returns early, reading nothing, once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before the start: nothing is read, and the state stays CANCELLED.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked once per chunk of up to 4096 chars. On return json is unchanged,
                        // and the finally closes the reader.
                        if (state == FileState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                JSONObject object = new JSONObject(text.toString());
                // A file without "time" throws here and ends FAILED; json is set only after the
                // time has been read.
                lastModified = object.getLong("time");
                json = object;
                // A cancel that arrives during parsing keeps the state CANCELLED, even though json
                // is already set.
                if (state == FileState.RUNNING) {
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
                // Parse errors are rethrown as IOException, so callers handle one exception type.
                throw new IOException("not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load, or null when nothing was loaded. */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                Builder builder = new Builder();
                builder.id = text(json, "id");
                builder.title = text(json, "title");
                builder.description = text(json, "description");
                builder.category = text(json, "category");
                builder.author = text(json, "author");
                builder.imageUrl = text(json, "imageUrl");
                // The id and folder are restored separately, so an id that differs from the folder
                // survives a save and load.
                builder.assetPath = text(json, "folder");
                builder.ownerClassName = text(json, "ownerClassName");
                // An unknown name throws IllegalArgumentException, which becomes an IOException
                // below, as a missing key does.
                builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // An out-of-range index or a bad order is corrected by the constructor instead of
                // failing.
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem(text(object, "uri"), text(object, "title"),
                            text(object, "description"), AudioItem.TrackType.valueOf(object.getString("type")));
                    item.album = text(object, "album");
                    item.artist = text(object, "artist");
                    item.year = text(object, "year");
                    builder.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                builder.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    builder.order[i] = order.getInt(i);
                }
                // A plain Builder, so this never returns null.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        private static String text(JSONObject object, String key) throws JSONException {
            // org.json's isNull is true both for a missing key and for a JSON null, so both read
            // back as null.
            return object.isNull(key) ? null : object.getString(key);
        }

        /** Writes the playlist to the named file, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for CANCELLED.
            state = FileState.RUNNING;
            try {
                long time = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("time", time);
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("category", playlist.category);
                object.put("author", playlist.author);
                object.put("imageUrl", playlist.imageUrl);
                object.put("folder", playlist.folder);
                object.put("ownerClassName", playlist.ownerClassName);
                object.put("loadMode", playlist.loadMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as it is, -1 when there is no current track.
                object.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    // org.json drops a key whose value is null; text() reads the absent key back
                    // as null.
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                object.put("items", items);
                JSONArray order = new JSONArray();
                // The order is saved under SEQUENTIAL too, so a shuffled order comes back after a
                // load.
                for (int index : playlist.order) {
                    order.put(index);
                }
                object.put("order", order);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8, matching the charset that load reads with.
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // lastModified changes only once the write has succeeded.
                lastModified = time;
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("playlist not written: " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }
    }
}
