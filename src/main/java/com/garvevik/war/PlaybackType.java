package com.garvevik.war;

/** How remote tracks are played. */
enum PlaybackType {
    STREAM
}
