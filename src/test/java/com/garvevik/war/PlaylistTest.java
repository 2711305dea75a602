/*
 * Robolectric tests of the Playlist and AudioItem rules: stepping forward and back under each
 * repeat mode, index checks and playlist matching, URL normalisation for item identity, and a save
 * and load round trip through Playlist.FileStore, including a missing and a truncated file. The
 * static playlist helper is also used by PlaylistManagerTest to write saved playlists.
 */
package com.garvevik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The playlist rules that the screen and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The titles fill two of the four per-track arrays, and every track is REMOTE; with no titles
     * it builds an empty playlist, used for the empty and matching cases.
     */
    static Playlist playlist(String id, String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://127.0.0.1/" + titles[i] + ".wav";
            types[i] = "REMOTE";
        }
        return new Playlist.Builder(id, "title").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", "a", "b", "c");
        p.select(2);
        // At the last index with repeat OFF, a completed track does not advance: advance returns
        // false and the index stays 2.
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 even on a manual advance yet returns true, so true does not mean
        // that the index moved.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps index 2 to 0, and previous then wraps 0 back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.select(0);
        // With OFF, previous at index 0 returns false and the index stays put.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // An empty playlist does not advance.
        assertFalse(playlist("empty").advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void indexesAndMatching() {
        Playlist p = playlist("p", "a", "b");
        p.select(5);
        // select(5) on two items ends at index 0, not 1, so an index past the end is not clamped
        // to the last track.
        assertEquals(0, p.getCurrentIndex());
        // Valid indexes run from 0 to size minus 1, and getItem(-1) gives null instead of
        // throwing.
        assertFalse(p.isValidIndex(2));
        assertNull(p.getItem(-1));
        p.items.get(1).url = "";
        // An item with an empty url is not selectable although its index is valid.
        assertFalse(p.isSelectable(1));
        // matches goes by id, not content: an empty playlist with id p matches, two equal tracks
        // under id q do not, and null does not.
        assertTrue(p.matches(playlist("p")));
        assertFalse(p.matches(playlist("q", "a", "b")));
        assertFalse(p.matches(null));
    }

    @Test
    public void sameItemComparesNormalisedUrls() {
        // Normalising trims the spaces, lowercases scheme and host and drops the trailing slash,
        // but keeps the case of the path.
        assertEquals("http://example.com/A.mp3", AudioItem.normalizeUrl(" HTTP://Example.COM/A.mp3/ "));
        AudioItem a = new AudioItem("http://example.com/A.mp3", "x", null, AudioItem.TrackType.REMOTE);
        AudioItem b = new AudioItem("HTTP://EXAMPLE.com/A.mp3", "y", null, AudioItem.TrackType.REMOTE);
        AudioItem c = new AudioItem("http://example.com/a.mp3", "x", null, AudioItem.TrackType.REMOTE);
        // Identity goes by the normalised URL alone: titles x and y still match, while A.mp3 and
        // a.mp3 differ by the case of the path.
        assertTrue(AudioItem.isSameItem(a, b));
        assertFalse(AudioItem.isSameItem(a, c));
        assertFalse(AudioItem.isSameItem(a, null));
    }

    @Test
    public void fileStoreRoundTripAndBadFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("p", "a", "b");
        // Folder, repeat mode and artist are set away from their defaults, so the round trip shows
        // that each is written and read back.
        p.folder = "sounds";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.items.get(0).artist = "Ann";
        // Taken before save, so the timestamp stored during save must not be older.
        long before = System.currentTimeMillis();
        new Playlist.FileStore(p).save(context, "t.json");

        Playlist.FileStore store = new Playlist.FileStore();
        store.load(context, "t.json");
        // Load fills the store, and a Playlist is then built from that store with the context.
        Playlist loaded = new Playlist(store, context);
        assertTrue(store.timestamp >= before);
        assertEquals(p.items, loaded.items);
        assertEquals("sounds", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(p));

        try {
            // A missing file comes out of load as FileNotFoundException.
            new Playlist.FileStore().load(context, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // a missing file is NOT_FOUND to the manager
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A JSON document cut off inside the items array.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        store = new Playlist.FileStore();
        try {
            store.load(context, "bad.json");
            throw new AssertionError("loaded a broken file");
        } catch (IOException expected) {
            // A parse failure is thrown as an IOException and also leaves the store's state at
            // FAILED.
            assertEquals(Playlist.FileStore.State.FAILED, store.state);
        }
    }
}
