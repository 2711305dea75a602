package com.garvevik.war;

// TODO skeleton
class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    AssetInfoTask(Listener listener) {
    }

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
