package com.garvevik.war;

import android.widget.Toast;

/**
 * Removes the getting-info dialog and reports in a long toast that track info could not be fetched.
 */
final class UnableToGetInfoTask implements Runnable {
    
    final Audio93778 audio;
    
    UnableToGetInfoTask(Audio93778 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(Audio93778.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
