/*
 * STAND-IN for the remote content host (podcast feed, audio files, live radio station) that the
 * screens' remote tracks point at and that can't be had here. A small working HTTP server on
 * this machine, bound to 127.0.0.1:
 *
 *   java stubs/host/ContentHost.java [port]        (default port 8765)
 *
 * Tests start it in process on that port (AppHost.startContentHost) and stop() it afterwards.
 *
 * Paths:
 *   /podcast.xml   podcast RSS feed; every enclosure and the channel image point back at this host
 *   /playlist.m3u  extended M3U playlist of remote tones on this host
 *   /audio/NAME    short tones made in code as WAV (audio/wav, real Content-Length and duration)
 *   /cover.png     placeholder channel image (solid colour PNG made in code)
 *   /live          live station: endless 8 kHz 8-bit mono WAV sent in real time while connected
 *   /7.html        Shoutcast v1 status page of the station:
 *                  <html><body>current,status,peak,max,unique,bitrate,songTitle</body></html>
 *   /page.html     a text/html page (the host's home page; not audio, so downloaders refuse it)
 *   anything else  404
 * Every answer is computed from the server's own state: the tones it made, the listeners it counts.
 */

package com.ralvitro.ardila;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentHost {

    public static final int DEFAULT_PORT = 8765;

    /** Sample rate of the audio files: 8 kHz, 16-bit, mono. */
    private static final int FILE_RATE = 8000;

    /** The live station sends 8 kHz, 8-bit, mono PCM: 8000 bytes a second, 64 kbit/s. */
    private static final int LIVE_RATE = 8000;
    private static final int LIVE_BITRATE = LIVE_RATE * 8 / 1000;
    private static final int LIVE_SONG_SECONDS = 20;
    private static final int MAX_LISTENERS = 32;
    private static final String STATION_NAME = "Ardila Live Radio";
    private static final String[] LIVE_SONGS = {"Station Tone A", "Station Tone C sharp", "Station Tone E"};
    private static final double[] LIVE_FREQUENCIES = {440.0, 554.37, 659.25};

    private static final String FEED_TITLE = "Ardila Tones Podcast";
    private static final String FEED_AUTHOR = "Ardila Content Host";
    private static final String FEED_CATEGORY = "Music";

    /** One audio file this host holds: a tone of a given pitch and length. */
    private static final class Tone {
        final String name;
        final String title;
        final String description;
        final int seconds;
        final byte[] wav;

        Tone(String name, String title, String description, double frequency, int seconds) {
            this.name = name;
            this.title = title;
            this.description = description;
            this.seconds = seconds;
            this.wav = makeWav(frequency, seconds);
        }
    }

    /** Every file under /audio/, by name. */
    private final Map<String, Tone> files = new LinkedHashMap<>();
    /** The podcast episodes, newest first. */
    private final List<Tone> episodes = new ArrayList<>();
    /** The entries of /playlist.m3u. */
    private final List<Tone> playlist = new ArrayList<>();
    private final byte[] coverPng;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private long startMillis;
    private long startNanos;

    /** Addresses of the listeners connected to /live now, one entry per connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    /**
     * @param port port to listen on, 0 for any free port
     */
    public ContentHost(int port) {
        requestedPort = port;
        addFile(new Tone("tone-330.wav", "Remote Tone E", "A four second E on the content host", 329.63, 4), false, false);
        addFile(new Tone("tone-523.wav", "Remote Tone C", "A five second high C on the content host", 523.25, 5), false, true);
        addFile(new Tone("tone-392.wav", "Remote Tone G", "A three second G on the content host", 392.0, 3), false, true);
        addFile(new Tone("tone-659.wav", "Remote Tone high E", "A two second high E on the content host", 659.25, 2), false, true);
        addFile(new Tone("episode3.wav", "Episode 3: The Fifth", "A six second D, the newest episode", 587.33, 6), true, false);
        addFile(new Tone("episode2.wav", "Episode 2: The Third", "A five second B", 493.88, 5), true, false);
        addFile(new Tone("episode1.wav", "Episode 1: The Root", "A four second G, the first episode", 392.0, 4), true, false);
        coverPng = makePng(new Color(0x3F, 0x51, 0xB5), 96, 96);
    }

    private void addFile(Tone tone, boolean episode, boolean inPlaylist) {
        files.put(tone.name, tone);
        if (episode) episodes.add(tone);
        if (inPlaylist) playlist.add(tone);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startMillis = System.currentTimeMillis();
        startNanos = System.nanoTime();
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port actually bound (the chosen one when constructed with 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://localhost:PORT of the running server. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    /** Title of the song the live station plays now. */
    private String getSongTitle() {
        return LIVE_SONGS[songIndex(liveSample())];
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = baseUrl(exchange);
            if ("/podcast.xml".equals(path)) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed(base).getBytes(StandardCharsets.UTF_8));
            } else if ("/playlist.m3u".equals(path)) {
                send(exchange, 200, "audio/x-mpegurl; charset=utf-8", m3u(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/") && files.containsKey(path.substring(7))) {
                send(exchange, 200, "audio/wav", files.get(path.substring(7)).wav);
            } else if ("/cover.png".equals(path)) {
                send(exchange, 200, "image/png", coverPng);
            } else if ("/live".equals(path)) {
                live(exchange);
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8", status().getBytes(StandardCharsets.UTF_8));
            } else if ("/page.html".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8", page(base).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The address the client used (Host header), so links work under any port and name. */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "localhost:" + getPort();
        return "http://" + host;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            headers.set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- podcast feed and playlist -------------------------------------------------------------

    private String feed(String base) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n");
        sb.append("<channel>\n");
        sb.append("  <title>").append(FEED_TITLE).append("</title>\n");
        sb.append("  <description>Short generated tones, one per episode, served by the Ardila content host.</description>\n");
        sb.append("  <link>").append(base).append("/page.html</link>\n");
        sb.append("  <language>en</language>\n");
        sb.append("  <itunes:author>").append(FEED_AUTHOR).append("</itunes:author>\n");
        sb.append("  <category>").append(FEED_CATEGORY).append("</category>\n");
        sb.append("  <itunes:category text=\"").append(FEED_CATEGORY).append("\"/>\n");
        sb.append("  <itunes:image href=\"").append(base).append("/cover.png\"/>\n");
        sb.append("  <image>\n");
        sb.append("    <url>").append(base).append("/cover.png</url>\n");
        sb.append("    <title>").append(FEED_TITLE).append("</title>\n");
        sb.append("    <link>").append(base).append("/page.html</link>\n");
        sb.append("  </image>\n");
        for (int i = 0; i < episodes.size(); i++) {
            Tone tone = episodes.get(i);
            // Newest first: episode i was published i days before the server started.
            String date = rfc822.format(new java.util.Date(startMillis - i * 86400000L));
            sb.append("  <item>\n");
            sb.append("    <title>").append(tone.title).append("</title>\n");
            sb.append("    <description>").append(tone.description).append("</description>\n");
            sb.append("    <itunes:author>").append(FEED_AUTHOR).append("</itunes:author>\n");
            sb.append("    <pubDate>").append(date).append("</pubDate>\n");
            sb.append("    <guid isPermaLink=\"false\">ardila-").append(tone.name).append("</guid>\n");
            sb.append("    <enclosure url=\"").append(base).append("/audio/").append(tone.name)
                    .append("\" length=\"").append(tone.wav.length).append("\" type=\"audio/wav\"/>\n");
            sb.append("    <itunes:duration>").append(duration(tone.seconds)).append("</itunes:duration>\n");
            sb.append("  </item>\n");
        }
        sb.append("</channel>\n");
        sb.append("</rss>\n");
        return sb.toString();
    }

    private static String duration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private String m3u(String base) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (Tone tone : playlist) {
            sb.append("#EXTINF:").append(tone.seconds).append(',').append(tone.title).append('\n');
            sb.append(base).append("/audio/").append(tone.name).append('\n');
        }
        return sb.toString();
    }

    private String page(String base) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><title>Ardila content host</title></head><body>\n");
        sb.append("<h1>Ardila content host</h1>\n<ul>\n");
        sb.append("<li><a href=\"").append(base).append("/podcast.xml\">").append(FEED_TITLE).append("</a></li>\n");
        sb.append("<li><a href=\"").append(base).append("/playlist.m3u\">Playlist</a></li>\n");
        sb.append("<li><a href=\"").append(base).append("/live\">").append(STATION_NAME).append("</a></li>\n");
        for (Tone tone : files.values()) {
            sb.append("<li><a href=\"").append(base).append("/audio/").append(tone.name).append("\">")
                    .append(tone.title).append("</a></li>\n");
        }
        sb.append("</ul>\n</body></html>\n");
        return sb.toString();
    }

    // ---- live station --------------------------------------------------------------------------

    /** Samples the station has played since the server started. */
    private long liveSample() {
        return (System.nanoTime() - startNanos) * LIVE_RATE / 1000000000L;
    }

    private static int songIndex(long sample) {
        return (int) (sample / ((long) LIVE_RATE * LIVE_SONG_SECONDS) % LIVE_SONGS.length);
    }

    private synchronized String status() {
        Set<String> unique = new HashSet<>(listeners);
        // The second field is always 1. A Shoutcast v1 server puts 0 there while no source is
        // feeding the stream, but this server never has that state.
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + unique.size() + "," + LIVE_BITRATE + "," + getSongTitle() + "</body></html>";
    }

    private void live(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "audio/wav");
        headers.set("icy-name", STATION_NAME);
        headers.set("icy-br", Integer.toString(LIVE_BITRATE));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain; charset=utf-8", "Server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // 0 = chunked: the body has no end.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(LIVE_RATE, 8, 0xFFFFFFFFL));
            // Like a real station, start with one second of what was just played.
            long sample = Math.max(0, liveSample() - LIVE_RATE);
            while (running) {
                long now = liveSample();
                if (now > sample) {
                    byte[] chunk = new byte[(int) (now - sample)];
                    for (int i = 0; i < chunk.length; i++, sample++) {
                        double t = (double) sample / LIVE_RATE;
                        double value = Math.sin(2 * Math.PI * LIVE_FREQUENCIES[songIndex(sample)] * t);
                        chunk[i] = (byte) (128 + (int) Math.round(value * 60));
                    }
                    out.write(chunk);
                    out.flush();
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    // ---- generated media -----------------------------------------------------------------------

    /** A 16-bit mono WAV of the given pitch and length, faded in and out. */
    private static byte[] makeWav(double frequency, int seconds) {
        int samples = FILE_RATE * seconds;
        int fade = FILE_RATE / 50;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        out.writeBytes(wavHeader(FILE_RATE, 16, samples * 2L));
        for (int i = 0; i < samples; i++) {
            double gain = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            int value = (int) Math.round(Math.sin(2 * Math.PI * frequency * i / FILE_RATE) * gain * 12000);
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    /** RIFF/WAVE header for mono PCM; dataSize 0xFFFFFFFF marks an endless stream. */
    private static byte[] wavHeader(int rate, int bits, long dataSize) {
        int blockAlign = bits / 8;
        long riffSize = dataSize == 0xFFFFFFFFL ? 0xFFFFFFFFL : dataSize + 36;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, riffSize);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, (long) rate * blockAlign);
        writeShort(out, blockAlign);
        writeShort(out, bits);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, dataSize);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) out.write((int) (value >> (8 * i)) & 0xFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static byte[] makePng(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ContentHost host = new ContentHost(port);
        host.start();
        System.out.println("Ardila content host (stand-in) on " + host.getBaseUrl()
                + " : /podcast.xml /playlist.m3u /audio/... /cover.png /live /7.html /page.html");
    }
}
