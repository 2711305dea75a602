package com.garvevik.war;

/**
 * One entry of an audio cache: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem {

    /**
     * The item's status, as the cache and the player's screen read and write it. NONE means not
     * downloaded.
     */
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public State state = State.NONE;
    public String path = "";
    public int size;

    static CacheItem createEmpty() {
        return new CacheItem();
    }
}
