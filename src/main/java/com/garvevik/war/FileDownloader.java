package com.garvevik.war;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. An
 * answer of one of the UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action for a FROM_URI stops
 * its download, running or queued; an unfinished file is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.garvevik.war.extra.";
    private static final String BROADCAST = "com.garvevik.war.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.garvevik.war.FileDownloader.action.CANCEL";

    /** The URIs to cancel: added on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, on the main thread, so that it reaches the download running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before the cancel have seen it by now.
            cancelled.remove(uri);
            return;
        }
        if (cancelled.contains(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        if (!NetworkChecker.isNetworkAvailable()) {
            broadcastError(intent, getString(R.string.download_error_no_network));
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        broadcastError(intent, getString(R.string.download_error_mime_type, type));
                        return;
                    }
                }
            }
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // At most two progress reports a second, and the last one.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500 || progress == total) {
                        lastProgressTime = now;
                        broadcast(new Intent(intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            if (cancelled.contains(uri)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
    }

    /** Sends the request's extras as the broadcast name. */
    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
