package com.garvevik.war;

/**
 * Gets a playlist's info once it is loaded.
 */
interface InfoCallback {
    void onInfo(PlaylistInfo info);
}
