/*
 * Robolectric tests of setting a track as the phone's ringtone, notification or alarm sound from
 * the long-press menu. Before each test, grantAll makes every precondition pass; the test then
 * launches the screen, picks a menu entry through choose and checks through defaultFile that the
 * system default of that type leads, through the media store, to a copy in the matching public
 * folder with the type's flag set. Other tests take away one precondition at a time: a live
 * stream, no phone radio, unmounted storage, a remote track not yet downloaded, and missing
 * settings access and storage permission, which must be asked for in that order.
 */
package com.garvevik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Indexes 0, 1 and 2 are ringtone, notification and alarm, in step with FLAGS and with menu
     * groups 1, 2 and 3 in choose.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Media store column that must read 1 for a file used as the default of the type at the same
     * index.
     */
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();

    /** The host grants everything: mounted storage, storage permission, settings access, a radio. */
    @Before
    public void grantAll() {
        // Each precondition is set to pass, so a test can switch off only the one it covers.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    private void writeSettings(int mode) {
        // Write-settings access is an app op for this uid and package: MODE_ERRORED denies it and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void phoneType(int type) {
        // PHONE_TYPE_NONE gives a device without a phone radio, which the refusal test expects to
        // block a ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(type);
    }

    /** Long-press menu entry group (1 ringtone, 2 notification, 3 alarm) on the row at pos. */
    private static void choose(Activity activity, int group, int pos) {
        // The item id carries the row position and the group carries the action, as the screen's
        // own context menu builds its entries.
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Settling here lets each test check the outcome as soon as choose returns.
        Host.settle();
    }

    /** The file that the system default of type points at, through the media store, or null. */
    private String defaultFile(int type, String flag) {
        // Null when no default of this type has been set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        // The default is a media store row Uri, and the query asks for that row's file path and
        // the type's flag.
        try (Cursor c = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The flag must be 1, so the row was inserted as a sound of this type.
            assertEquals(1, c.getInt(1));
            return c.getString(0);
        }
    }

    private static String publicFile(String dir, String name) {
        // Where a copy is expected: the public folder for the type, under the given file name.
        return new File(Environment.getExternalStoragePublicDirectory(dir), name).getPath();
    }

    private void assertNothingSet() {
        for (int type : TYPES) {
            // No type may have a default, which shows that refused or unfinished attempts wrote
            // nothing.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /** Saves a playlist of a local file, a remote track and a live stream for the start to load. */
    private File savePlaylist() throws Exception {
        File local = new File(app.getFilesDir(), "horn.wav");
        try (FileOutputStream out = new FileOutputStream(local)) {
            // A short local file starting with RIFF; its length is compared with the copy's later.
            out.write(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0});
        }
        // Rows in order: 0 is the local file Horn, 1 a remote track not yet downloaded, 2 a live
        // stream, with both URLs on loopback.
        Playlist p = new Playlist.Builder("Audio93778/playlist_0", "Saved")
                .addTracks(new String[]{local.getPath(), "http://127.0.0.1:9/a.mp3",
                                "http://127.0.0.1:9/live"},
                        new String[]{"Horn", "Remote", "Radio"}, new String[]{"", "", ""},
                        new String[]{"LOCAL", "REMOTE", "LIVE_STREAM"})
                .build();
        // The same file name the screen loads on start, so Start.launch shows these three rows.
        new Playlist.FileStore(p).save(app, "Audio93778_playlist.json");
        return local;
    }

    @Test
    public void eachEntrySetsTheAssetAsTheDefaultSoundOfItsType() {
        Activity activity = Start.launch();
        // No playlist is saved here, so the rows are the resource tracks, and each row goes to a
        // different type: row 0 ringtone, row 1 notification, row 2 alarm.
        choose(activity, 1, 0);
        choose(activity, 2, 1);
        choose(activity, 3, 2);

        // Each asset must end up copied into the public folder of its type.
        String[] files = {publicFile(Environment.DIRECTORY_RINGTONES, "charge.wav"),
                publicFile(Environment.DIRECTORY_NOTIFICATIONS, "fire.wav"),
                publicFile(Environment.DIRECTORY_ALARMS, "retreat.wav")};
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(files[i]).length() > 44);
            // The default of each type must lead, through the media store, to that copy.
            assertEquals(files[i], defaultFile(TYPES[i], FLAGS[i]));
        }
    }

    @Test
    public void localFilesAndDownloadedRemoteTracksAreSetAndOthersAreNot() throws Exception {
        File local = savePlaylist();
        Activity activity = Start.launch();

        choose(activity, 2, 1);
        // Row 1 is a remote track with no cached download, so asking for it as notification sets
        // nothing.
        assertNothingSet();

        choose(activity, 3, 0);
        String copy = publicFile(Environment.DIRECTORY_ALARMS, local.getName());
        assertEquals(local.length(), new File(copy).length());
        // The local file on row 0 is copied under Alarms with its own name and length and becomes
        // the alarm default.
        assertEquals(copy, defaultFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM));

        // The remote track once its download is in the screen's audio cache.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath("http://127.0.0.1:9/a.mp3", local.getPath());
        cache.setSaved("http://127.0.0.1:9/a.mp3", true);
        // The cache maps the remote URL to a file on disk and marks it saved; it is registered
        // under the screen's cache name and cleared again in finally, so later tests start without
        // it.
        AudioCacheService.registerMap("audio_cache.dat", cache);
        try {
            choose(activity, 2, 1);
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
        // The copy takes its name from the URL's last segment, a.mp3, not from horn.wav, the file
        // it was read from.
        assertEquals(publicFile(Environment.DIRECTORY_NOTIFICATIONS, "a.mp3"),
                defaultFile(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void refusalsGiveTheirToastAndSetNothing() throws Exception {
        savePlaylist();
        Activity activity = Start.launch();

        choose(activity, 2, 2);
        // Row 2 is the live stream: refused with a message naming the notification sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(activity, 1, 0);
        // Without a phone radio a ringtone is refused, even for the local file.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 3, 0);
        // With storage unmounted an alarm for the local file is refused, and the message names the
        // alarm sound.
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Exactly one toast for each of the three refusals.
        assertEquals(3, ShadowToast.shownToastCount());
        // None of the refusals set a default.
        assertNothingSet();
    }

    @Test
    public void settingsAccessThenStoragePermissionAreAskedForBeforeTheSoundIsSet() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Both settings access and the storage permission start out denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Start.launch();
        ShadowActivity shadow = shadowOf(activity);

        // Choosing notification on row 1 first shows a dialog instead of setting the sound.
        choose(activity, 2, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Confirming opens the system's write-settings screen for a result, addressed to this
        // package.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.garvevik.war", settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result arrives; the screen then asks for storage permission
        // with request code 2 and still sets no sound.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.settle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNothingSet();

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting and answering under the same code 2 finishes the pending request, so the
        // notification default becomes the copy of fire.wav.
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        assertEquals(publicFile(Environment.DIRECTORY_NOTIFICATIONS, "fire.wav"),
                defaultFile(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
    }
}
