/*
 * Checks the info dialog that context group 6 opens on a playlist row: tags read from an asset or
 * a local file, the playlist's own title and description when tags are missing, and the status
 * lines of a live stream fetched from a local status server. Each test starts from a five-row
 * playlist saved before the activity is launched. Rows are chosen by position through a context
 * menu item, and Host.settle runs the lookup until its dialog shows. The last tests call the
 * lookup callback and the page parser directly.
 */
package com.garvevik.war;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Info (context group 6) on a row: tags of assets and local files, a live stream's status. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Row positions, in the order the tracks are added in start(): charge.wav is tagged, fire.wav
     * has no tags, missing.wav is the asset the tests call unopenable, then the local file and the
     * stream.
     */
    private static final int TAGGED = 0, UNTAGGED = 1, MISSING = 2, LOCAL = 3, STREAM = 4;

    private StreamStatusServer server;
    private Audio93778 activity;

    @Before
    public void start() throws Exception {
        // These fields are the values the status page serves, and the stream test expects each one
        // back in its status lines.
        server = new StreamStatusServer("Front Line Radio");
        server.listeners = 12;
        server.uniqueListeners = 9;
        server.peakListeners = 40;
        server.maxListeners = 100;
        server.bitrate = 128;
        server.songTitle = "Reveille, at dawn";
        // The four arrays run in parallel, one entry per row: url, title, description and source
        // type.
        Playlist p = new Playlist.Builder("Audio93778/playlist_0", "War").addTracks(
                new String[]{"charge.wav", "fire.wav", "missing.wav", "/sdcard/Music/march.mp3",
                        server.streamUrl()},
                new String[]{"Charge", "Fire at will", "Lost", "March", "Radio"},
                new String[]{"The call to charge", "The order to open fire", "Not shipped",
                        "A march", "Live radio"},
                new String[]{"ASSET", "ASSET", "ASSET", "LOCAL", "LIVE_STREAM"}).build();
        // The playlist is written before the launch below, so the rows the activity shows are
        // these five tracks.
        new Playlist.FileStore(p).save(RuntimeEnvironment.getApplication(),
                "Audio93778_playlist.json");
        // The host's part: an asset's data source is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("charge.wav")) {
            // This string must equal what the transform above yields for the asset's descriptor at
            // the same offset, so the tags added here are found when the app reads charge.wav
            // through its descriptor.
            DataSource charge = DataSource.toDataSource("asset@" + fd.getStartOffset());
            addMetadata(charge, METADATA_KEY_TITLE, "Charge!");
            addMetadata(charge, METADATA_KEY_ARTIST, "First Bugler");
            addMetadata(charge, METADATA_KEY_ALBUM, "Field Calls");
            addMetadata(charge, METADATA_KEY_YEAR, "1861");
        }
        // The local file is keyed by its path and gets only an artist tag, so its title falls back
        // to the playlist and its album and year stay hidden.
        addMetadata("/sdcard/Music/march.mp3", METADATA_KEY_ARTIST, "Regimental Band");
        activity = (Audio93778) Start.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The item's id carries the row position and its group is 6, the info action.
     */
    private void select(int pos) {
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private Dialog info(int pos) {
        select(pos);
        // Settling runs the lookup, including any fetch from the status server, until the dialog
        // is shown; the dialog is then taken as the newest one.
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A section that is GONE or INVISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void infoShowsTheTagsOfAnAssetOrLocalFileWithThePlaylistTitleForAMissingTitle() {
        Dialog dialog = info(TAGGED);
        // The tag "Charge!" replaces the playlist title "Charge", while the description always
        // comes from the playlist.
        assertEquals("Charge!", text(dialog, R.id.title_text));
        assertEquals("First Bugler", text(dialog, R.id.artist_text));
        assertEquals("Field Calls", text(dialog, R.id.album_text));
        assertEquals("1861", text(dialog, R.id.year_text));
        assertEquals("The call to charge", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        dialog = info(LOCAL);
        // The title tag is missing, so the playlist title "March" is shown. The year's heading is
        // hidden along with its text.
        assertEquals("March", text(dialog, R.id.title_text));
        assertEquals("Regimental Band", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void anUntaggedOrUnopenableAssetShowsItsTitleAndDescription() {
        for (int pos : new int[]{UNTAGGED, MISSING}) {
            Dialog dialog = info(pos);
            String[] row = pos == UNTAGGED ? new String[]{"Fire at will", "The order to open fire"}
                    : new String[]{"Lost", "Not shipped"};
            assertEquals(row[0], text(dialog, R.id.title_text));
            assertEquals(row[1], text(dialog, R.id.description_text));
            for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text,
                    R.id.shoutcast_text}) {
                assertNull(text(dialog, id));
            }
            dialog.dismiss();
        }
    }

    @Test
    public void infoOnALiveStreamShowsTheStationAndItsStatusLines() {
        Dialog dialog = info(STREAM);
        String nl = System.lineSeparator();
        // The title is the playlist title, a blank line, then the station name from the server,
        // joined with the platform line separator.
        assertEquals("Radio" + nl + nl + "Front Line Radio", text(dialog, R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 12 (9 unique)" + nl
                        + "Peak listeners: 40" + nl + "Maximum listeners: 100" + nl
                        + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("Live radio", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        // Opening info once makes exactly one request to the status page.
        assertEquals(1, server.requests());
    }

    @Test
    public void aBadPageShowsThePlainDialogAndIsNotAskedForAgain() {
        server.badPage = true;
        for (int time = 1; time <= 2; time++) {
            Dialog dialog = info(STREAM);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("Live radio", text(dialog, R.id.description_text));
            // The count stays at 1 on the second pass because the URL was recorded as bad HTML the
            // first time, as the check below confirms.
            assertEquals(1, server.requests());
            dialog.dismiss();
        }
        assertEquals(server.streamUrl(), activity.lastBadHtml);
    }

    @Test
    public void cancellingTheSpinnerCancelsTheLookup() {
        List<Runnable> background = new ArrayList<>();
        // Background jobs are held in a list here instead of running at once, so the spinner can
        // be cancelled before the lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        select(STREAM);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        spinner.cancel();
        Host.settle();
        // The held jobs run only after the cancel. A lookup that ignored the cancel would show up
        // as a server request or as a newer dialog.
        background.forEach(Runnable::run);
        Host.settle();
        assertFalse(spinner.isShowing());
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertEquals(0, server.requests());
    }

    @Test
    public void onlyBadHtmlIsRememberedAndAFailedLookupSaysSo() {
        TrackInfoCallback callback = new TrackInfoCallback(activity, null);
        // Only some errors record the URL: 404 and NO_ANSWER leave lastBadHtml null, while -3 and
        // BAD_HTML set it, and the latest call wins.
        callback.onError("http://a", 404);
        callback.onError("http://b", TrackInfoLookup.NO_ANSWER);
        assertNull(activity.lastBadHtml);
        callback.onError("http://c", -3);
        assertEquals("http://c", activity.lastBadHtml);
        callback.onError("http://d", TrackInfoLookup.BAD_HTML);
        assertEquals("http://d", activity.lastBadHtml);

        server.stop();
        select(STREAM);
        Host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("http://d", activity.lastBadHtml);
    }

    @Test
    public void theStatusPageIsParsedAndAnythingElseIsBadHtml() {
        // The body's comma-separated fields map in order: 7 current listeners, online 1, peak 30,
        // maximum 64, unique 5 and bitrate 96. The remaining text, "Taps, slow", is the song, and
        // its comma does not split it.
        TrackInfo info = ShoutcastLookupTask.parse("<HTML><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>7,1,30,64,5,96,Taps, slow</body></html>",
                "Camp Radio");
        assertEquals("Camp Radio", info.getStationName());
        assertEquals(7, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(64, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        // A page without HTML tags is accepted, even with an empty song field, and a null station
        // name comes back as "".
        assertEquals("", ShoutcastLookupTask.parse("0,0,0,32,0,128,", null).getStationName());
        // Rejected pages: an empty one, one with no fields, one whose six fields lack the comma
        // before the song, and one with a non-numeric first field.
        for (String page : new String[]{"", "<html><body><p>Log in</p></body></html>",
                "7,1,30,64,5,96", "seven,1,30,64,5,96,Taps"}) {
            assertNull(page, ShoutcastLookupTask.parse(page, "Camp Radio"));
        }
    }
}
