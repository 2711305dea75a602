package com.garvevik.war;

import android.content.Context;

/**
 * The app's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored playback type, STREAM when none is stored. */
    static PlaybackType getPlaybackType(Context context) {
        String name = context.getSharedPreferences("com.garvevik.war.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYBACK_TYPE", PlaybackType.STREAM.name());
        return PlaybackType.valueOf(name);
    }
}
