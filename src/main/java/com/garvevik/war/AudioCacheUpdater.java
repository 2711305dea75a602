package com.garvevik.war;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the item KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and saves that file; broadcasts SAVED, CANCELLED (the
 * service was stopped meanwhile) or ERROR with the extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NotificationIds.nextId(), AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garvevik.war.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.garvevik.war.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.war.extra.KEY");
        String result = "SAVED";
        try {
            // The map in use if that cache is registered, else its file, else a new one.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.garvevik.war.extra.PATH"));
            map.setSaved(key, true);
            map.setItemStatus(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.write(this, filename, map);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.garvevik.war.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
