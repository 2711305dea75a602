package com.garvevik.war;

import android.os.AsyncTask;

// TODO skeleton
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }
}
