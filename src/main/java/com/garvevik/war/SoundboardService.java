package com.garvevik.war;

/**
 * The soundboard screen's player: an AudioService under its own action names, bound with
 * com.garvevik.war.soundboard.action.START.
 */
public class SoundboardService extends AudioService {

    @Override
    String getPlayAction() {
        return "com.garvevik.war.soundboard.action.PLAY";
    }

    @Override
    String getPauseAction() {
        return "com.garvevik.war.soundboard.action.PAUSE";
    }

    @Override
    String getStopAction() {
        return "com.garvevik.war.soundboard.action.STOP";
    }

    @Override
    String getPrevAction() {
        return "com.garvevik.war.soundboard.action.PREV";
    }

    @Override
    String getNextAction() {
        return "com.garvevik.war.soundboard.action.NEXT";
    }
}
