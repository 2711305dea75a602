/*
 * Gives the retriever only the asset's byte range, its start offset and length, because an asset's
 * descriptor points into a larger file; the finally closes it even when setDataSource throws.
 */
package com.garvevik.war;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its file descriptor, which it closes.
 */
class AssetInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
