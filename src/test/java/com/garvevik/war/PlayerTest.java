/*
 * Drives the soundboard player through the activity that Start.launch opens and watches it from
 * two sides. Each MediaPlayer shadow is recorded as it is created, and each local broadcast is
 * recorded as a short name. Every helper that acts on the app then calls Host.settle, so service
 * starts and posted work finish before the asserts. Playback time moves only through play(), which
 * advances the main looper's clock. The tests cover rows, buttons, repeat modes, a missing asset,
 * context menu groups, an external play intent and leaving the screen.
 */
package com.garvevik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The player from the app's start: rows, buttons, repeat modes, errors and the context menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Activity activity;
    /**
     * Shadows are kept in creation order, so assertSame and assertNotSame on the last one show
     * whether a new MediaPlayer was made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();

    private void launch() {
        // The listener is set before the launch, so players created during the launch are recorded
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Start.launch();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction("com.garvevik.war.broadcast." + name);
        }
        // A filter must hold every category an intent carries, so this lets broadcasts sent with
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered after the launch, so only broadcasts sent after it are
        // recorded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, STATE_CHANGED with state PLAYING becomes "STATE_CHANGED PLAYING". A
                // STATE extra takes priority over a seek position.
                String name = intent.getAction().substring("com.garvevik.war.broadcast.".length());
                if (intent.hasExtra("com.garvevik.war.extra.STATE")) {
                    name += " " + intent.getStringExtra("com.garvevik.war.extra.STATE");
                } else if (intent.hasExtra("com.garvevik.war.extra.SEEK_POSITION")) {
                    name += " " + intent.getIntExtra("com.garvevik.war.extra.SEEK_POSITION", -1);
                }
                broadcasts.add(name);
            }
        }, filter);
    }

    private AudioService player() {
        // The same running instance each time, created through Host if it is not running.
        return Host.service(SoundboardService.class);
    }

    private View row(int pos) {
        return Start.list(activity).getChildAt(pos);
    }

    private String rowState(int pos) {
        return ((TextView) row(pos).findViewById(R.id.item_state)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void tap(int pos) {
        row(pos).performClick();
        Host.settle();
    }

    private void menu(int group, int pos) {
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.settle();
    }

    private void play(long millis) {
        // Work that falls due inside the window runs, including track completions and position
        // updates; settling then delivers the effects.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Host.settle();
    }

    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /**
     * Built the same way as the data sources Host registers, so equals matches the one the app
     * gave the player.
     */
    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor afd = activity.getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
        }
    }

    private String url() {
        return player().getCurrentItem().url;
    }

    @Test
    public void tappingARowPlaysItsAssetAndMarksTheRow() throws Exception {
        launch();
        tap(1);
        assertEquals(asset("fire.wav"), lastPlayer().getDataSource());
        assertTrue(lastPlayer().isReallyPlaying());
        assertEquals(Playlist.PlayState.PLAYING, player().getPlaylist().state);
        assertEquals("Playing", rowState(1));
        assertEquals("", rowState(0));
        assertEquals("Fire at will", player().getTitle());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED PLAYING",
                "POSITION_CHANGED 0"), broadcasts);
        play(500);
        // After 500 ms no new position is sent. At 1000 ms it is, while fire.wav, which lasts 1053
        // ms, is still playing.
        assertEquals("POSITION_CHANGED 0", broadcasts.get(broadcasts.size() - 1));
        play(500);
        assertEquals("POSITION_CHANGED 1000", broadcasts.get(broadcasts.size() - 1));
        assertTrue(player().getPosition() >= 1000);
    }

    @Test
    public void playerButtonsPauseResumeStopAndMoveTheTrack() throws Exception {
        launch();
        tap(0);
        ShadowMediaPlayer first = lastPlayer();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertFalse(first.isReallyPlaying());
        assertEquals("Paused", rowState(0));
        click(R.id.play);
        // Resuming reuses the paused player instead of creating a new one.
        assertSame(first, lastPlayer());
        assertTrue(first.isReallyPlaying());
        click(R.id.next);
        assertEquals("fire.wav", url());
        assertEquals(asset("fire.wav"), lastPlayer().getDataSource());
        assertEquals("Playing", rowState(1));
        click(R.id.prev);
        assertEquals("charge.wav", url());
        broadcasts.clear();
        click(R.id.stop);
        assertEquals(List.of("STATE_CHANGED STOPPED"), broadcasts);
        assertTrue(player().isStopped());
        assertFalse(player().hasTrack());
        assertEquals(-1, player().getPosition());
        assertEquals("No track", player().getTitle());
        assertEquals("", rowState(0));
        // The stop also released the MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    }

    @Test
    public void stopAfterTheScreenComesBackLeavesNoRowPlaying() {
        launch();
        tap(0);
        // A stop and start of the activity must leave the row marked Playing and still let Stop
        // clear it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        Host.settle();
        assertEquals("Playing", rowState(0));
        click(R.id.stop);
        assertEquals("", rowState(0));
    }

    @Test
    public void repeatIndicatorCyclesTheModeWithItsToastAndStoresIt() {
        launch();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            // Each click moves to the next mode in this order and stores its name under
            // REPEAT_MODE.
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player().getRepeatMode());
            assertEquals(modes[i].name(), activity.getSharedPreferences(
                    "com.garvevik.war.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        launch();
        // charge.wav plays 769 ms, fire.wav 1053 ms, retreat.wav 788 ms
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tap(0);
        ShadowMediaPlayer first = lastPlayer();
        // 800 ms passes charge.wav's 769 ms, so it completes, and single-track repeat plays it
        // again on a new player.
        play(800);
        assertEquals("charge.wav", url());
        assertNotSame(first, lastPlayer());
        assertTrue(lastPlayer().isReallyPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tap(2);
        // retreat.wav, the last row, ends within 800 ms, and repeating all tracks wraps back to
        // row 0.
        play(800);
        assertEquals("charge.wav", url());
        assertTrue(player().isPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // With repeat off, tracks advance: charge.wav to fire.wav, fire.wav (1053 ms) to
        // retreat.wav after 1100 ms, then retreat.wav ends at the last index and the player is
        // released.
        play(800);
        assertEquals("fire.wav", url());
        play(1100);
        assertEquals("retreat.wav", url());
        play(800);
        assertTrue(player().isStopped());
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    }

    @Test
    public void aMissingAssetShowsTheErrorInTheTrackTitle() {
        launch();
        // This changes the url in the service's own playlist, so the row keeps its title "Fire at
        // will".
        player().getPlaylist().items.get(1).url = "missing.wav";
        tap(1);
        assertEquals("Unable to play Fire at will",
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(player().isStopped());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void contextMenuPlaysPausesStopsAndResets() {
        launch();
        // The item id is row 2. Group 14 plays or resumes, 16 pauses, 17 stops and 18 resets,
        // which leaves the player released.
        menu(14, 2);
        assertEquals("retreat.wav", url());
        assertTrue(lastPlayer().isReallyPlaying());
        menu(16, 2);
        assertTrue(player().isPaused());
        menu(14, 2);
        assertTrue(player().isPlaying());
        menu(17, 2);
        assertTrue(player().isStopped());
        menu(14, 2);
        menu(18, 2);
        assertTrue(player().isStopped());
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    }

    @Test
    public void downloadAndPlayIntentLoadsItsPlaylistThenPlaysTheTrack() throws Exception {
        launch();
        Playlist shown = player().getPlaylist();
        new Playlist.FileStore(shown).save(activity, "Audio93778_playlist.json");
        // The intent names the track index, the playlist id and the manager's action prefix, plus
        // a pending intent that loads the saved file.
        Intent play = new Intent("com.garvevik.war.audio.action.PLAY", null, activity,
                AudioService.class);
        play.putExtra("com.garvevik.war.extra.TRACK_INDEX", 1);
        play.putExtra("com.garvevik.war.extra.PLAYLIST_ID", "Audio93778/playlist_0");
        play.putExtra("com.garvevik.war.extra.PLAYLIST_MANAGER_PREFIX",
                Audio93778_PlaylistManager.getActionPrefix());
        play.putExtra("com.garvevik.war.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                activity, 1, Audio93778_PlaylistManager.createLoadIntent(activity,
                        "Audio93778_playlist.json"), 0));
        activity.startService(play);
        // This intent is not one Host binds, so settling delivers it as a start to a new
        // AudioService instance.
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        // The service's playlist is a fresh copy loaded from the file, not the object shown, yet
        // it has the same id.
        assertNotSame(shown, service.getPlaylist());
        assertEquals("Audio93778/playlist_0", service.getPlaylist().id);
        assertEquals("fire.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        assertTrue(lastPlayer().isReallyPlaying());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        launch();
        tap(0);
        // Both the user leaving the screen and a plain pause stop playback.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity);
        Host.settle();
        assertTrue(player().isStopped());
        tap(1);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Host.settle();
        assertTrue(player().isStopped());
    }
}
