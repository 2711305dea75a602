/*
 * Robolectric tests of how the launched screen gets its playlist: a playlist saved to the app's
 * private file is shown on a fresh start, a file with an old timestamp or unreadable content gives
 * way to the three resource tracks, the refresh menu item rebuilds from resources, and a restart
 * reads the file again. Each test writes the file with save, launches through Start.launch and
 * reads the shown rows back through titles, which lays the list out again first. The manager
 * service is also driven directly by intents, and its status is read through readStatus.
 */
package com.garvevik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Loading, expanding and saving the screen's playlist through the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Private file name that save, the raw writes in the stale test and the final reload all use,
     * so each of them reaches the file the launched screen reads.
     */
    private static final String FILE = "Audio93778_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();

    private void save(String... titles) throws Exception {
        // Each title becomes a REMOTE track at a loopback URL through PlaylistTest.playlist, under
        // the playlist id Audio93778/playlist_0, and the result overwrites FILE.
        new Playlist.FileStore(PlaylistTest.playlist("Audio93778/playlist_0", titles)).save(context, FILE);
    }

    /** The titles that the list shows once laid out again. */
    private static List<String> titles(Activity activity) {
        // Start.list lays the window out 1600 pixels tall, twice the launch height, so the list
        // has room to attach a child for every row.
        RecyclerView list = Start.list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles are read in child index order from each row's item_title view, so the result
            // holds only rows currently attached to the list.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Titles of the three tracks the screen shows when no usable saved playlist exists; the
     * fallback, refresh and context-menu tests compare against them.
     */
    private static final List<String> RESOURCE_TITLES = List.of("Charge", "Fire at will", "Retreat");

    @Test
    public void freshStartLoadsTheSavedPlaylist() throws Exception {
        save("Saved one", "Saved two");
        // A saved two-track file must be shown as it is, not replaced by the resource tracks, and
        // the manager must report SAVED after launch.
        Activity activity = Start.launch();
        assertEquals(List.of("Saved one", "Saved two"), titles(activity));
        assertEquals(PlaylistStatus.SAVED, Audio93778_PlaylistManager.readStatus(activity));
    }

    @Test
    public void staleOrBrokenFileFallsBackToTheResourceTracks() throws Exception {
        save("Old");
        JSONObject json = new JSONObject(new String(
                new FileInputStream(context.getFileStreamPath(FILE)).readAllBytes(), "UTF-8"));
        // The file still parses, but its timestamp is pushed two days into the past, so only its
        // age can cause the fallback checked next.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // The stale file is not shown: the launch falls back to the resource tracks.
        assertEquals(RESOURCE_TITLES, titles(Start.launch()));

        // Second case: content that is not JSON at all also leads to the resource tracks.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Activity activity = Start.launch();
        assertEquals(RESOURCE_TITLES, titles(activity));
        // The expansion saved the resource tracks back.
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(context, FILE);
        // Load succeeding with three items, the resource track count, shows the broken file was
        // replaced by valid JSON.
        assertEquals(3, store.playlist.size());
    }

    @Test
    public void refreshRebuildsFromResourcesShowingProgress() throws Exception {
        save("Saved one");
        Activity activity = Start.launch();
        // The refresh item is looked up in the toolbar's menu, so the launch must already have
        // inflated that menu.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Right after selection the item's action view is expanded as the progress display, and it
        // must be collapsed again once Host.settle returns.
        assertTrue(refresh.isActionViewExpanded());
        Host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The saved one-track list is discarded for the three resource tracks, and the status
        // stays SAVED.
        assertEquals(RESOURCE_TITLES, titles(activity));
        assertEquals(PlaylistStatus.SAVED, Audio93778_PlaylistManager.readStatus(activity));
        // The player services were handed the expanded playlist.
        assertEquals(3, ReflectionHelpers.<Playlist>getStaticField(AudioService.class,
                "managedPlaylist").size());
    }

    @Test
    public void restartReloadsTheSavedPlaylist() throws Exception {
        save("Saved one");
        Activity activity = Start.launch();
        // The file changes while the activity stays alive, so onRestart must read it again instead
        // of keeping the list it already shows.
        save("Changed");
        ((Audio93778) activity).onRestart();
        Host.settle();
        assertEquals(List.of("Changed"), titles(activity));
    }

    @Test
    public void managerReportsMissingFilesAndCancelledLoads() throws Exception {
        // readStatus gets a plain ContextWrapper here, not an activity, so the status must be
        // readable without the screen.
        ContextWrapper wrapper = new ContextWrapper(context);
        // Host.prepare runs before services are started directly, as Start.launch also calls it
        // before building the activity.
        Host.prepare();
        Intent load = Audio93778_PlaylistManager.createLoadIntent(context, "none.json");
        context.startService(load);
        Host.settle();
        // Loading none.json, which no test writes, must end in NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio93778_PlaylistManager.readStatus(wrapper));

        save("Saved one");
        // A CANCEL intent built from the manager's action prefix goes out before the load intent,
        // and the test expects CANCELLED_LOADING although FILE was just saved, so a cancel sent
        // first still stops the load that follows.
        context.startService(new Intent(Audio93778_PlaylistManager.getActionPrefix() + "action.CANCEL",
                null, context, Audio93778_PlaylistManager.class));
        context.startService(Audio93778_PlaylistManager.createLoadIntent(context, FILE));
        Host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio93778_PlaylistManager.readStatus(wrapper));
    }

    @Test
    public void rowContextMenuOffersWhatAppliesToTheTrack() {
        Activity activity = Start.launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu on the row view fills the builder as a long press would, header title
        // included.
        list.getChildAt(1).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's item id is 1, the position of the pressed row, so the id carries the
            // row and the group carries the action, as RingtoneTest's choose builds them.
            assertEquals(1, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        // Ringtone, notification, alarm, info, play; an asset has no download entries.
        assertEquals(List.of(1, 2, 3, 6, 14), groups);
        // The header names the track that was long-pressed.
        assertEquals("Fire at will", menu.getHeaderTitle().toString());
    }
}
