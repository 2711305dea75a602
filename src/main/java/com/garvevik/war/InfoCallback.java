package com.garvevik.war;

// TODO skeleton
interface InfoCallback {
    void onInfo(PlaylistInfo info);
}
