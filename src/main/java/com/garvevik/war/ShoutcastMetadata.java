package com.garvevik.war;

// TODO skeleton
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String stationName = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getStationName() {
        return stationName;
    }
}
