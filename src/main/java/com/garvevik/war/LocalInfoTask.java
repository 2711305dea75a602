package com.garvevik.war;

// TODO skeleton
class LocalInfoTask extends TrackInfoTask<String> {
    LocalInfoTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
