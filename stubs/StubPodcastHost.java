package net.rendavo.tiqabenafs.ibrahimelfiky;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the podcast host, which cannot be had here: serves on this machine an RSS feed for
 * each of the two podcasts (three episodes each), the episodes' audio, and a live stream's
 * status page. The audio is made on the fly, as many bytes as the feed reports.
 *
 * Paths: /podcast/{id}/feed.xml, /podcast/{id}/episode{n}.mp3 (add ?delay=ms to send it slowly,
 * in 1 KB pieces), /stream/7.html, /html/page.mp3 (answers text/html); anything else is a 404.
 */
public final class StubPodcastHost {
    public static final int PORT = 8093;
    static final String[] PODCASTS = {"1593100697", "31270"};
    static final int EPISODES = 3;
    private static final Pattern EPISODE = Pattern.compile("/podcast/(\\d+)/episode(\\d+)\\.mp3");
    private static final Pattern FEED = Pattern.compile("/podcast/(\\d+)/feed\\.xml");

    private static HttpServer server;

    private StubPodcastHost() {
    }

    /**
     * Starts the host on PORT once; later calls find it running. When another process already
     * serves the port (a second test run on this machine), that one is used.
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (java.net.BindException e) {
            return;
        }
        server.createContext("/", StubPodcastHost::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub podcast host on http://localhost:" + PORT + "/");
    }

    static String episodeTitle(String podcast, int n) {
        return "Episode " + n + " of podcast " + podcast;
    }

    /**
     * Size of episode n's audio in bytes.
     */
    static int episodeBytes(int n) {
        return 20000 * n;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Matcher feed = FEED.matcher(path);
        Matcher episode = EPISODE.matcher(path);
        if (feed.matches() && isPodcast(feed.group(1))) {
            send(exchange, "application/rss+xml", feed(feed.group(1)).getBytes(StandardCharsets.UTF_8), 0);
        } else if (episode.matches() && isPodcast(episode.group(1))
                && Integer.parseInt(episode.group(2)) >= 1 && Integer.parseInt(episode.group(2)) <= EPISODES) {
            int n = Integer.parseInt(episode.group(2));
            byte[] audio = new byte[episodeBytes(n)];
            for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * n);
            long delay = query != null && query.startsWith("delay=") ? Long.parseLong(query.substring(6)) : 0;
            send(exchange, "audio/mpeg", audio, delay);
        } else if (path.equals("/stream/7.html")) {
            send(exchange, "text/html", "<html><body>12,1,20,100,9,128,Live Song</body></html>"
                    .getBytes(StandardCharsets.UTF_8), 0);
        } else if (path.equals("/html/page.mp3")) {
            send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8), 0);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static boolean isPodcast(String id) {
        for (String podcast : PODCASTS) {
            if (podcast.equals(id)) return true;
        }
        return false;
    }

    private static String feed(String podcast) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>Podcast " + podcast + "</title>\n<link>http://localhost:" + PORT + "/podcast/" + podcast + "</link>\n"
                + "<description>Episodes of podcast " + podcast + "</description>\n");
        for (int n = 1; n <= EPISODES; n++) {
            String url = "http://localhost:" + PORT + "/podcast/" + podcast + "/episode" + n + ".mp3";
            xml.append("<item><title>").append(episodeTitle(podcast, n)).append("</title>")
                    .append("<description>About episode ").append(n).append(" of podcast ").append(podcast)
                    .append("</description>")
                    .append(String.format(Locale.US, "<pubDate>Mon, 0%d Jun 2026 10:00:00 +0000</pubDate>", n))
                    .append("<enclosure url=\"").append(url).append("\" length=\"").append(episodeBytes(n))
                    .append("\" type=\"audio/mpeg\"/>")
                    .append("<itunes:duration>").append(60 * n).append("</itunes:duration></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static void send(HttpExchange exchange, String type, byte[] body, long delayPerKb) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 1024) {
                out.write(body, offset, Math.min(1024, body.length - offset));
                if (delayPerKb > 0) {
                    out.flush();
                    Thread.sleep(delayPerKb);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away, e.g. a cancelled download
        }
    }
}
