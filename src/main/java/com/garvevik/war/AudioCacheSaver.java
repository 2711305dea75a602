package com.garvevik.war;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getRegisteredMap) to that file in
 * the app's files directory and broadcasts SAVED, CANCELLED (the service was stopped meanwhile) or
 * ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Saves map as JSON under filename in the app's files directory. */
    static void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        byte[] json = map.toJson().getBytes("UTF-8");
        try (FileOutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(json);
        }
    }

    /** The notification of a service of the cache that runs in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NotificationIds.nextId(), notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.war.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvevik.war.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.war.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
