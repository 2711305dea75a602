package com.garvevik.war;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the items of the current cache and their downloads.
 */
public interface AudioCacheManager {
    void setItemSize(String key, int size);

    void updateItem(String key, int size, CacheItem.State status);

    void setItemStatus(String key, CacheItem.State status);

    boolean deleteFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayPendingIntent);

    boolean downloadWithDefaults(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getCacheDirectory();

    void markItemSaved(String key, boolean value);
}
