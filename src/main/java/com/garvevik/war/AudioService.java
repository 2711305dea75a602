package com.garvevik.war;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO skeleton
public class AudioService extends Service {

    int playerType;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
    }

    String getPlayAction() {
        return "com.garvevik.war.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.garvevik.war.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.garvevik.war.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.garvevik.war.audio.action.PREV";
    }

    String getNextAction() {
        return "com.garvevik.war.audio.action.NEXT";
    }

    int getPosition() {
        return -1;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isStreaming() {
        return false;
    }

    boolean hasTrack() {
        return false;
    }

    String getTitle() {
        return getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return null;
    }

    Playlist.PlayState getPlaylistState() {
        return Playlist.PlayState.STOPPED;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    void reset() {
    }
}
