package com.garvevik.war;

import android.app.IntentService;
import android.content.Intent;

// TODO skeleton
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
