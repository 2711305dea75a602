/*
 * Keeps an ordered track list and a selected index, where -1 means nothing is selected, and moves
 * that index under the repeat mode. Builder fills a new Playlist from parallel string arrays, and
 * FileStore writes a playlist to a private JSON file or reads one back. A loaded FileStore feeds
 * the Playlist(FileStore, Context) constructor. Builder and FileStore each keep a volatile state,
 * so another thread can cancel a running addTracks or load between steps. Every index accessor
 * goes through isValidIndex, so an index that is out of range yields null or false rather than an
 * exception.
 */
package com.garvevik.war;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a current selection and the repeat and shuffle modes that move it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /** Why the selection moves on: a user's request or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** What the player does with the playlist. */
    public enum PlayState { STOPPED, PLAYING, PAUSED }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String folder;
    public String uri;
    public String ownerClass;
    public List<AudioItem> items = new ArrayList<>();
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Volatile so that a play state written on one thread is seen by a reader on another, such as
     * the adapter's row binding.
     */
    public volatile PlayState state = PlayState.STOPPED;
    /**
     * -1 means no track is selected; only select and move change it after construction.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that store has loaded. */
    Playlist(FileStore store, Context context) {
        // The store must hold a loaded playlist, or this line throws a NullPointerException. The
        // items list is shared with the store's playlist rather than copied, so a change to either
        // list shows in both.
        Playlist p = store.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        author = p.author;
        category = p.category;
        artwork = p.artwork;
        folder = p.folder;
        uri = p.uri;
        ownerClass = p.ownerClass;
        items = p.items;
        source = p.source;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        // The selection is never saved to the file, so a loaded playlist starts at its first
        // track, or at -1 when it is empty.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Nothing is shared between playlists, so there is nothing to check. */
    static void verify() {
    }

    /** Whether the calling screen has saved its playlist: the file ScreenClass_playlist.json. */
    static boolean hasSavedPlaylist(Context context) {
        // The name comes from the runtime class of the context passed in, so a context of class
        // PlayerActivity checks PlayerActivity_playlist.json in the app's private files directory,
        // which is where FileStore.save writes under that same name.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json")
                .exists();
    }

    public int size() {
        // A null list counts as empty, so every index check fails instead of throwing.
        return items == null ? 0 : items.size();
    }

    /** Whether other is the same list (the same id), whatever its instance or contents. */
    public boolean matches(Playlist other) {
        // A null id never matches anything, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isSelectable(int index) {
        // Valid and playable are two separate tests: a track can exist at the index and still not
        // be selectable if its AudioItem says it is not playable.
        return isValidIndex(index) && items.get(index).isPlayable();
    }

    public void select(int index) {
        // An index out of range is ignored without any signal, and the old selection stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 as well, so getCurrentItem is null while nothing is selected.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the selection to the next track: OFF stops at the last track, ONE_TRACK stays and
     * ALL_TRACKS wraps to the first. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        return move(1);
    }

    /** Moves the selection back by the same rules as advance. */
    public boolean previous() {
        return move(-1);
    }

    /**
     * step is +1 for advance and -1 for previous.
     */
    private boolean move(int step) {
        int n = size();
        if (n == 0) {
            return false;
        }
        // With no valid selection, either direction selects the first track and counts as a move.
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
            return true;
        }
        switch (repeatMode) {
            case ONE_TRACK:
                return true;
            case ALL_TRACKS:
                // Adding n keeps the left side non-negative, since Java's % keeps the sign of the
                // dividend. With n = 5, stepping back from 0 gives (0 - 1 + 5) % 5 = 4, and
                // stepping on from 4 gives 10 % 5 = 0.
                currentIndex = (currentIndex + step + n) % n;
                return true;
            default:
                // With OFF, moving past either end returns false and leaves the selection where it
                // was.
                if (!isValidIndex(currentIndex + step)) {
                    return false;
                }
                currentIndex += step;
                return true;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types (the
     * names of AudioItem.TrackType). A running build can be cancelled from another thread.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String className;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                                 String[] types) {
            // A cancelled builder stays cancelled: the state is not reset here, so the loop below
            // adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel in mid-run keeps the tracks
            // already added. files must not be null, and neither must types, whose length is read.
            // Titles and descriptions may be null or shorter than files; at() then supplies "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Types past the end of the array default to ASSET. With three files and types
                // {"REMOTE"}, the second and third tracks are ASSET. A type name is trimmed first,
                // and an unknown name makes valueOf throw IllegalArgumentException.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        i < types.length ? AudioItem.TrackType.valueOf(types[i].trim())
                                : AudioItem.TrackType.ASSET));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.author = author;
            p.category = category;
            p.artwork = artwork;
            p.ownerClass = className;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The tracks are copied, so a later addTracks call does not change a playlist already
            // built. name, folder and uri stay null.
            p.items = new ArrayList<>(tracks);
            p.currentIndex = tracks.isEmpty() ? -1 : 0;
            // A cancelled build still returns the tracks gathered so far, but its state stays
            // CANCELLED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return p;
        }
    }

    /** The Builder under the name that screens use, building from resource arrays. */
    public static class PlaylistBuilder extends Builder {
        public enum Origin { RESOURCES }

        public Origin origin;

        /**
         * id and title start as null; set them through the public fields before build, because
         * matches never succeeds on a null id.
         */
        public PlaylistBuilder(Context context) {
            super(null, null);
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            addTracks(files, titles, descriptions, types);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with the time it was
     * saved. A running load can be cancelled from another thread.
     */
    public static class FileStore {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * Set by the constructor before a save, or by a successful load.
         */
        Playlist playlist;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The read happens before the cancel check, so one more chunk may be read after a
                // cancel. The whole file is held in memory.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel during reading skips parsing and leaves playlist as it was.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // timestamp and items are required, and so is each item's url; a missing one
                // throws JSONException, which is turned into FAILED below. The other keys fall
                // back to null or to the default enum name.
                timestamp = json.getLong("timestamp");
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.artwork = json.optString("artwork", null);
                p.folder = json.optString("folder", null);
                p.uri = json.optString("uri", null);
                p.ownerClass = json.optString("ownerClass", null);
                // An unknown enum name throws IllegalArgumentException, which the catch below also
                // turns into FAILED.
                p.source = PlaylistSource.valueOf(json.optString("source", "MANUAL"));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
                JSONArray array = json.getJSONArray("items");
                // A cancel here stops the loop, yet the partial playlist is still stored at the
                // next line, with the state left as CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null),
                            AudioItem.TrackType.valueOf(o.optString("type", "ASSET")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                playlist = p;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // playlist must be set, and its source, modes and each item's type must not be
                // null, because name() is called on them.
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                // org.json removes a key whose value is put as null, so null fields are left out
                // of the file and come back as null through load's optString fallbacks.
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("author", p.author);
                json.put("category", p.category);
                json.put("artwork", p.artwork);
                json.put("folder", p.folder);
                json.put("uri", p.uri);
                json.put("ownerClass", p.ownerClass);
                json.put("source", p.source.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name, and the whole JSON text is
                // written in one call.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // FINISHED is set only after the stream has closed without an exception.
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
