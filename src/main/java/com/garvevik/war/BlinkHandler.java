package com.garvevik.war;

/**
 * Holds the tick that blinks the time display.
 */
final class BlinkHandler {

    final Runnable tick;

    BlinkHandler(Runnable tick) {
        this.tick = tick;
    }
}
