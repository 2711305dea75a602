package com.garvevik.war;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's status page, SHOUTcast v1 style: GET /7.html,
 * whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle", with the station name in the icy-name header. Bad HTML is reported and
 * then shown as no info; when no page comes, the status is reported and the failure step runs.
 */
class ShoutcastLookupTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoLookup.PlaylistCallback callback;
    private final Runnable failed;
    private String url;
    private int status;

    ShoutcastLookupTask(TrackInfoLookup.PlaylistCallback callback, Runnable failed) {
        this.callback = callback;
        this.failed = failed;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server gives its status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                TrackInfo info = parse(read(connection.getInputStream()),
                        connection.getHeaderField("icy-name"));
                if (info == null) {
                    status = TrackInfoLookup.BAD_HTML;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            status = TrackInfoLookup.NO_ANSWER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
            return;
        }
        callback.onError(url, status);
        if (status == TrackInfoLookup.BAD_HTML) {
            callback.onTrackInfo(null);
        } else {
            failed.run();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * The status on a status page (its HTML tags are dropped), or null when the page does not
     * hold the six numbers and the song title.
     */
    static TrackInfo parse(String page, String stationName) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.stationName = stationName != null ? stationName : "";
        return info;
    }
}
