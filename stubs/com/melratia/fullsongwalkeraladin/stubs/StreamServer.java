package com.melratia.fullsongwalkeraladin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the live stream's server (a SHOUTcast-style radio server), which can't be had
 * here. It serves on loopback: /stream sends an audio file over and over to each listener until
 * the listener leaves (at most maxListeners at once), and /7.html answers with the server's
 * status line built from its own figures: listeners now, on air, peak, capacity, distinct
 * listeners, bitrate and the song it plays.
 */
public final class StreamServer {
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final byte[] audio;
    private final int maxListeners;
    private final int bitrate;
    /** Listeners seen, told apart by address and user agent (on loopback all share one address). */
    private final Set<String> seen = new HashSet<>();
    private int listeners;
    private int peak;
    private volatile boolean serving;
    private volatile String song = "";

    /**
     * Starts serving the audio file on a free loopback port.
     */
    public StreamServer(Path audioFile, int maxListeners, int bitrate) throws IOException {
        this.audio = Files.readAllBytes(audioFile);
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(threads);
        server.start();
        serving = true;
    }

    /** The url of a path on this server, e.g. "/stream". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The song the stream plays now, as /7.html names it. */
    public void setSong(String song) {
        this.song = song;
    }

    /** Stops serving and drops every listener; the port then refuses connections. */
    public void stop() {
        serving = false;
        server.stop(0);
        threads.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners == maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peak = Math.max(peak, listeners);
            seen.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (serving) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + "," + (serving ? 1 : 0) + "," + peak + "," + maxListeners + ","
                    + seen.size() + "," + bitrate + "," + song;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
