package com.garvevik.war;

// TODO skeleton
public class TrackInfo extends ShoutcastMetadata {
}
