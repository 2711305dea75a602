package com.garvevik.war;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a live stream's server (SHOUTcast v1 style), which can't be had here. It serves
 * the status page /7.html from its own numbers: an HTML body holding "currentlisteners,
 * streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle", with the station's
 * name in the icy-name header. With badPage set it serves an ordinary HTML page there instead.
 * It listens on 127.0.0.1 on a port chosen when it starts, and counts the status requests.
 */
public final class StreamStatusServer {

    public volatile String stationName;
    public volatile String songTitle = "";
    public volatile boolean online = true;
    public volatile int listeners;
    public volatile int uniqueListeners;
    public volatile int peakListeners;
    public volatile int maxListeners;
    public volatile int bitrate;
    public volatile boolean badPage;

    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    /** Starts serving at once. */
    public StreamStatusServer(String stationName) throws IOException {
        this.stationName = stationName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** The stream's address, on this server. */
    public String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** How many times the status page was asked for. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void status(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String body = badPage
                ? "<html><head><title>Stream admin</title></head><body><p>Log in</p></body></html>"
                : "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners
                + "," + uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>";
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.getResponseHeaders().set("icy-name", stationName);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
