package com.garvevik.war;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's info, kept by the activity so that it can be cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Gets a track's tags on the main thread; a missing tag is null. */
    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year with MediaMetadataRetriever from the source that
     * setSource gives it; a source that can't be read has no tags.
     */
    abstract static class Tags<P> extends TrackInfoTask<P, String[]> {
        private static final int[] KEYS = {
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR
        };

        private final Listener listener;

        Tags(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected String[] doInBackground(P... params) {
            String[] tags = new String[KEYS.length];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, params[0]);
                for (int i = 0; i < KEYS.length; i++) {
                    tags[i] = retriever.extractMetadata(KEYS[i]);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
