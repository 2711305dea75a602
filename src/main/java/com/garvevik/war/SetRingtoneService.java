package com.garvevik.war;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification or alarm sound: copies its sound to the matching public
 * folder, registers it with the media store as that kind of sound and makes it the default for
 * the type. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garvevik.war.SetRingtoneService.";

    /** The cache file of the screen's downloads, where a remote track's file is looked up. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        if (item != null && item.url != null) {
            try {
                File file = copySound(item, folder, type);
                Uri uri = register(file, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                action = PREFIX + "ERROR";
            }
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PREFIX + "AUDIO_ITEM", item);
        i.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Copies the item's sound into the public folder of the type and gives the new file. */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = open(item, folder);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** An asset (under the playlist folder, if any), a local file or a remote track's download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        switch (item.type) {
            case ASSET:
                String path = folder != null && !"".equals(folder)
                        ? folder + "/" + item.url : item.url;
                return getAssets().open(path);
            case LOCAL:
                return new FileInputStream(item.url);
            case REMOTE:
                String file = AudioCacheService.getDownloadedPath(AUDIO_CACHE_FILENAME, item.url);
                if (file != null) {
                    return new FileInputStream(file);
                }
                throw new IOException("Not downloaded: " + item.url);
            default:
                throw new IOException("Cannot set " + item.type);
        }
    }

    /**
     * Adds the file to the media store as the type's kind of sound and gives its row. When the
     * store adds no row, the file's own Uri stands in.
     */
    private Uri register(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
