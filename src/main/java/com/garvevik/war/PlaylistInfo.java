package com.garvevik.war;

// TODO skeleton
class PlaylistInfo {
    String artist;
    String album;
    String year;
}
