package com.garvevik.war;

/**
 * A live stream's station name and status as its server's status page gives them.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String stationName = "";

    /** The shared instance that stands for no metadata. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getStationName() {
        return stationName;
    }
}
