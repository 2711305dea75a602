package com.garvevik.war;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file on the device, given its path.
 */
class LocalInfoTask extends TrackInfoTask.Tags<String> {

    LocalInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String path) {
        retriever.setDataSource(path);
    }
}
