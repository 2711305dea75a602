package com.garvevik.war;

/**
 * Forwards track lookup results for one item to the activity.
 */
final class TrackInfoCallback implements TrackInfoLookup.PlaylistCallback {

    final Audio93778 audio;
    final AudioItem item;

    TrackInfoCallback(Audio93778 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String url, int httpStatus) {
        // Only statuses -3 and BAD_HTML record the URL in lastBadHtml. Other errors are dropped
        // here.
        if (httpStatus == -3 || 
                httpStatus == TrackInfoLookup.BAD_HTML) {
            audio.lastBadHtml = url;
        }
    }
}
