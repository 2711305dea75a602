package com.garvevik.war;

// TODO skeleton
final class TrackInfoLookup {
    interface PlaylistCallback {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String url, int httpStatus);
    }
}
