package com.garvevik.war;

/**
 * A live stream's info as the stream look-up reports it: the station metadata under the name
 * that TrackInfoLookup uses.
 */
public class TrackInfo extends ShoutcastMetadata {
}
