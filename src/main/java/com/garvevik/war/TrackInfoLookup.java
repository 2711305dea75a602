package com.garvevik.war;

/**
 * What a live stream's info look-up reports to, and its statuses that are not HTTP's.
 */
final class TrackInfoLookup {

    /** The page came but is not a status page (bad HTML). */
    static final int BAD_HTML = -1;

    /** No page came: the server could not be reached or read. */
    static final int NO_ANSWER = -2;

    private TrackInfoLookup() {
    }

    interface PlaylistCallback {
        /** The stream's info, or null when there is none to show beyond the item's own. */
        void onTrackInfo(TrackInfo trackInfo);

        /** The look-up of url failed with an HTTP status or one of the statuses above. */
        void onError(String url, int httpStatus);
    }
}
