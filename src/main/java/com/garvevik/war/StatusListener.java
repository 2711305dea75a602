package com.garvevik.war;

/** Told of every status change of a cache item. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
