/*
 * Callback that fills the activity's track-info fields from the item's title and description plus
 * the info's artist, album and year, then marks track info as showing.
 */
package com.garvevik.war;

/**
 * Fills the track-info fields from loaded playlist info, then swaps the getting-info dialog for the
 * track-info dialog.
 */
final class InfoLoadedCallback implements InfoCallback {

    final Audio93778 audio;
    final AudioItem item;

    InfoLoadedCallback(Audio93778 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onInfo(PlaylistInfo playlistInfo) {
        audio.removeDialog(Audio93778.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, just with artist, album and year left blank.
        if (playlistInfo != null) {
            audio.trackInfoArtist = playlistInfo.artist;
            audio.trackInfoAlbum = playlistInfo.album;
            audio.trackInfoYear = playlistInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio93778.DIALOG_TRACK_INFO);
    }
}
