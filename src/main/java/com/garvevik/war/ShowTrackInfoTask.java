/*
 * Runnable that closes the getting-info dialog and shows the track-info dialog with only the
 * item's title and description, leaving artist, album, year and the shoutcast field blank.
 */
package com.garvevik.war;

final class ShowTrackInfoTask implements Runnable {
    
    final Audio93778 audio;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio93778 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(Audio93778.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio93778.DIALOG_TRACK_INFO);
    }
}
