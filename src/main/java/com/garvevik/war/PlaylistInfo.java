package com.garvevik.war;

/**
 * A track's details as a playlist's info gives them.
 */
class PlaylistInfo {
    String artist;
    String album;
    String year;
}
