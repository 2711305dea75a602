/*
 * Tests the audio cache under Robolectric against a real HTTP server on the loopback address.
 * setUp serves four tracks and saves a playlist of them, launch starts the screen and records the
 * cache's broadcasts, and each test picks context-menu items, then checks the cache's states, the
 * files on disk, the list rows and the broadcasts. launch must come before select, row, tap or
 * state, since they read the activity and its services. The slow track holds its connection open
 * on the release latch, which tearDown opens.
 */
package com.garvevik.war;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Downloads of remote tracks into the audio cache, from the app's start, and the cache files. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String CACHE = "audio_cache.dat";
    /**
     * An older cache file name; the merge test writes it before launch and expects it gone
     * afterward.
     */
    private static final String OLD_CACHE = "Audio93778_cache.dat";
    /**
     * Prefix of every extra read from or put on intents here, for example EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.garvevik.war.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled with seed 5, so every run serves the same 20000 bytes and a downloaded file can be
     * compared with them byte for byte.
     */
    private final byte[] sound = new byte[20000];
    /**
     * Opened by serve once the first 1000 bytes of slow.mp3 are flushed, telling the cancel test
     * that the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds serve's slow.mp3 answer until counted down; its 10-second wait caps the stall even if
     * nothing opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The cache's status changes ("url STATUS") and the downloaders' and cache files' results. */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Every broadcast other than a status change, in arrival order, kept whole so tests can read
     * its action and extras.
     */
    private final List<Intent> results = new ArrayList<>();
    private HttpServer server;
    private String[] urls;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        new Random(5).nextBytes(sound);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The tests use these positions as row positions: 0 is fire.mp3 (sent whole), 1 slow.mp3
        // (stalls after 1000 bytes), 2 page.html (HTML) and 3 missing.mp3 (404).
        urls = new String[]{base + "fire.mp3", base + "slow.mp3", base + "page.html",
                base + "missing.mp3"};
        String[] remote = {"REMOTE", "REMOTE", "REMOTE", "REMOTE"};
        // Saves a playlist of the four URLs, each marked REMOTE, to Audio93778_playlist.json
        // before any test launches the screen.
        new Playlist.FileStore(new Playlist.Builder("Audio93778/playlist_0", "War")
                .addTracks(urls, remote, null, remote).build()).save(app, "Audio93778_playlist.json");
    }

    @After
    public void tearDown() {
        // Frees a handler still stalled on slow.mp3, so it does not sit out its 10-second wait
        // after the test.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean html = path.endsWith(".html");
        if (path.endsWith("missing.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
        // The declared length matches what is written: 6 bytes for "<html>", and 20000 for audio,
        // which slow.mp3 sends as 1000 then 19000.
        exchange.sendResponseHeaders(200, html ? 6 : sound.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (html) {
                out.write("<html>".getBytes(UTF_8));
            } else if (path.endsWith("slow.mp3")) {
                out.write(sound, 0, 1000);
                out.flush();
                slowStarted.countDown();
                // If no one counts release down within 10 seconds, await returns false and the
                // rest is still written.
                release.await(10, SECONDS);
                out.write(sound, 1000, sound.length - 1000);
            } else {
                out.write(sound);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void launch() {
        activity = Start.launch();
        // Status changes go to statuses as "url STATUS"; every other listed action goes to results
        // as the whole intent.
        IntentFilter filter = new IntentFilter("com.garvevik.war.AudioCache.broadcast.STATUS_CHANGE");
        for (String name : new String[]{"FileDownloader.broadcast.ERROR",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction("com.garvevik.war." + name);
        }
        // An intent matches only if the filter holds all of its categories, so this matches
        // broadcasts that add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    statuses.add(intent.getStringExtra(EXTRA + "FILE") + " "
                            + intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    results.add(intent);
                }
            }
        }, filter);
    }

    private void select(int group, int pos) {
        // The tests use the group id for the command and the item id for the row, so select(12, 1)
        // applies group 12 to slow.mp3.
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private CacheItem.State state(int pos) {
        return cache().getItem(urls[pos]).state;
    }

    /** The state that row pos shows once the list is laid out again. */
    private String row(int pos) {
        // getChildAt(pos) finds a row only while it is laid out on screen, which holds for these
        // four rows.
        View row = Start.list(activity).getChildAt(pos);
        return ((TextView) row.findViewById(R.id.item_state)).getText().toString();
    }

    private void tap(int pos) {
        Start.list(activity).getChildAt(pos).performClick();
        Host.settle();
    }

    /** Hands the next started intent to the downloader without waiting for its worker. */
    private void startDownloader() {
        // getNextStartedService takes the intent off Robolectric's queue, so it is handed over
        // once; the assert checks that the next start is the downloader's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        // Passes the intent straight in with start id 1; the cancel test hands over its second
        // intent as start 2.
        Host.service(FileDownloader.class).onStartCommand(intent, 0, 1);
    }

    /** Runs the main looper while the downloader works, until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so that
        // broadcasts from the worker thread are delivered; fails if done never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadFillsTheCacheAndRemoveFileEmptiesIt() throws IOException {
        launch();
        select(12, 0);
        Host.settle();
        // Group 12 on row 0 runs the whole download within settle, and exactly these three changes
        // arrive, in this order.
        assertEquals(Arrays.asList(urls[0] + " QUEUED", urls[0] + " DOWNLOADING",
                urls[0] + " DOWNLOADED"), statuses);
        File file = new File(cache().getItemPath(urls[0]));
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", row(0));

        // Group 19 on the same row: the file must be gone, the item no longer downloaded, its
        // state NONE and its row blank.
        select(19, 0);
        Host.settle();
        assertFalse(file.exists());
        assertFalse(cache().getItem(urls[0]).downloaded);
        assertEquals(CacheItem.State.NONE, state(0));
        assertEquals("", row(0));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws InterruptedException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each player's shadow as it is made, so the last entry is the most recently
        // created player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        launch();
        // Group 11 downloads row 0; once DOWNLOADED, a PLAY intent for AudioService at track index
        // 0 waits in the queue, read with peek so it stays there.
        select(11, 0);
        startDownloader();
        runUntil(() -> state(0) == CacheItem.State.DOWNLOADED);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("com.garvevik.war.audio.action.PLAY", play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        DataSource file = DataSource.toDataSource(cache().getItemPath(urls[0]));
        DataSource url = DataSource.toDataSource(urls[3]);
        // Robolectric's shadow player needs media info registered for a source before playing it;
        // both the cached file and the missing.mp3 URL get 1000 ms.
        for (DataSource source : new DataSource[]{file, url}) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Running the queued PLAY start makes the player use the cached file, not the URL, so
        // nothing streams.
        Host.settle();
        assertEquals(file, players.get(players.size() - 1).getDataSource());
        assertFalse(Host.service(AudioService.class).isStreaming());

        // A row not downloaded streams its URL; offline, a downloaded row plays its file.
        tap(3);
        assertEquals(url, players.get(players.size() - 1).getDataSource());
        assertTrue(Host.service(SoundboardService.class).isStreaming());
        // With no active network, tapping downloaded row 0 must still play its file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        tap(0);
        assertEquals(file, players.get(players.size() - 1).getDataSource());
        assertTrue(Host.service(SoundboardService.class).isPlaying());
        assertFalse(Host.service(SoundboardService.class).isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws InterruptedException {
        launch();
        select(12, 1);
        startDownloader();
        // Waiting on slowStarted shows the server has sent 1000 bytes before the test checks for
        // DOWNLOADING.
        assertTrue(slowStarted.await(5, SECONDS));
        runUntil(() -> state(1) == CacheItem.State.DOWNLOADING);
        // Group 13 cancels row 1; its intent reaches the downloader as start 2 while the worker
        // still waits on the server.
        select(13, 1);
        Host.service(FileDownloader.class).onStartCommand(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // The server is let go only after the cancel is handed over, so the download cannot finish
        // first.
        release.countDown();
        Host.settle();
        assertEquals(CacheItem.State.CANCELLED, state(1));
        assertFalse(new File(cache().getItemPath(urls[1])).exists());
        assertEquals("Cancelled", row(1));
    }

    @Test
    public void resetClearsTheItemSize() {
        launch();
        // Gives the item a size of 20000, which group 18 is expected to reset to 0.
        cache().setItemSize(urls[0], 20000);
        select(18, 0);
        assertEquals(0, cache().getItem(urls[0]).size);
    }

    @Test
    public void theCacheSurvivesARestart() {
        launch();
        select(12, 0);
        Host.settle();
        String path = cache().getItemPath(urls[0]);
        // The screen stops and Android ends the unbound service, which saves its cache.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        // Ends the service by hand, as the system would, so that it saves its cache.
        cache().onDestroy();
        Host.settle();
        // Clears the map registered under CACHE, so the next launch must rebuild the item from
        // what was saved.
        AudioCacheService.registerMap(CACHE, null);

        launch();
        assertEquals(CacheItem.State.DOWNLOADED, state(0));
        assertTrue(cache().getItem(urls[0]).downloaded);
        assertEquals("Downloaded", row(0));

        // Each new binding brings the cache in line with the files.
        restart();
        assertTrue(cache().getItem(urls[0]).downloaded);
        new File(path).delete();
        restart();
        assertFalse(cache().getItem(urls[0]).downloaded);
        restart();
        assertEquals(CacheItem.State.NONE, state(0));
    }

    private void restart() {
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        Host.settle();
    }

    @Test
    public void anHtmlAnswerAnHttpErrorAndNoNetworkEndAsError() {
        launch();
        // Rows 2 and 3 run to their end within settle; row 0 is selected, then the network is
        // removed before settling, so its download ends with "No network connection" and the
        // messages come in the order 2, 3, 0.
        select(12, 2);
        select(12, 3);
        Host.settle();
        select(12, 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Host.settle();
        List<String> messages = new ArrayList<>();
        for (Intent intent : results) {
            if (intent.getAction().endsWith("FileDownloader.broadcast.ERROR")) {
                messages.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        assertEquals(Arrays.asList("Not an audio file (text/html)", "The server answered 404",
                "No network connection"), messages);
        for (int pos : new int[]{2, 3, 0}) {
            assertEquals(CacheItem.State.ERROR, state(pos));
            assertFalse(new File(cache().getItemPath(urls[pos])).exists());
            assertEquals("Error", row(pos));
        }
        // Offline, the cache refuses the next download.
        select(12, 0);
        assertEquals(CacheItem.State.ERROR, state(0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theScreensOldCacheFileIsMergedAndDeleted() throws Exception {
        // An old-style cache file with fire.mp3 saved at a path; launch is expected to merge it
        // into CACHE, delete the old file and record it as not found.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(urls[0], "/sdcard/fire.mp3");
        old.setSaved(urls[0], true);
        AudioCacheSaver.write(app, OLD_CACHE, old);
        launch();
        assertEquals(CACHE, cache().currentFileName);
        assertTrue(cache().getItem(urls[0]).downloaded);
        assertEquals("/sdcard/fire.mp3", cache().getItemPath(urls[0]));
        assertFalse(app.getFileStreamPath(OLD_CACHE).exists());
        assertTrue(AudioCacheService.wasNotFound(app, OLD_CACHE));
    }

    @Test
    public void loadingAnotherCacheFileSwitchesToIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath(urls[0], "/sdcard/fire.mp3");
        other.setSaved(urls[0], true);
        AudioCacheSaver.write(app, "other.dat", other);
        launch();
        // A LOAD_CACHE start naming another file makes the service switch its current file and
        // take that file's items.
        Intent load = new Intent("com.garvevik.war.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.dat");
        app.startService(load);
        Host.settle();
        assertEquals("other.dat", cache().currentFileName);
        assertTrue(cache().getItem(urls[0]).downloaded);
    }

    @Test
    public void cacheFilesRoundTripThroughSaverUpdaterAndLoader() throws IOException {
        launch();
        results.clear();
        // Item "a" is downloaded with size 42 and a path; "b" is only queued.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.updateItem("a", 42, CacheItem.State.DOWNLOADED);
        map.setPath("a", "/a.mp3");
        map.setSaved("a", true);
        map.setItemStatus("b", CacheItem.State.QUEUED);
        AudioCacheService.registerMap("t.dat", map);
        // t.dat has a registered map and is expected to save; u.dat has none and is expected to
        // send ERROR.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "t.dat"));
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "u.dat"));
        Host.settle();
        // With t.dat's map unregistered, the updater is expected to mark "b" downloaded at /b.mp3
        // in the saved file.
        AudioCacheService.registerMap("t.dat", null);
        app.startService(new Intent("com.garvevik.war.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, app, AudioCacheUpdater.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "t.dat")
                .putExtra(EXTRA + "KEY", "b").putExtra(EXTRA + "PATH", "/b.mp3"));
        Host.settle();
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "{".getBytes(UTF_8));
        // Each file ends differently: t.dat loads, none.dat does not exist, and bad.dat holds only
        // "{", so it cannot be read.
        for (String name : new String[]{"t.dat", "none.dat", "bad.dat"}) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name));
        }
        Host.settle();

        List<String> actions = new ArrayList<>();
        for (Intent intent : results) {
            actions.add(intent.getAction().substring("com.garvevik.war.".length()));
        }
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED",
                "AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR"), actions);
        // Index 2 is the updater's SAVED broadcast, which names the key it changed.
        assertEquals("b", results.get(2).getStringExtra(EXTRA + "KEY"));
        // Only t.dat loads, and the test expects its map registered under that name.
        AudioCacheMap loaded = AudioCacheService.getRegisteredMap("t.dat");
        CacheItem a = loaded.getItem("a");
        CacheItem b = loaded.getItem("b");
        assertEquals(Arrays.asList("/a.mp3", 42, true, CacheItem.State.DOWNLOADED),
                Arrays.asList(a.path, a.size, a.downloaded, a.state));
        // "b" carries the updater's path and downloaded flag, and its state is expected to be
        // DOWNLOADED, no longer QUEUED.
        assertEquals(Arrays.asList("/b.mp3", true, CacheItem.State.DOWNLOADED),
                Arrays.asList(b.path, b.downloaded, b.state));
    }
}
