package com.garvevik.war;

import android.app.IntentService;
import android.content.Intent;

// TODO skeleton
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
