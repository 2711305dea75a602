package com.garvevik.war;

// TODO skeleton
class ShoutcastLookupTask extends TrackInfoTask<String> {
    interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    ShoutcastLookupTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
