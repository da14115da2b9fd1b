package net.rendavo.tiqabenafs.ibrahimelfiky;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the podcast host, which cannot be had here: serves on this machine an RSS feed for
 * each of the two podcasts (three episodes each) and the episodes' audio. The audio is made on
 * the fly, as many bytes as the feed reports.
 *
 * Paths: /podcast/{id}/feed.xml, /podcast/{id}/episode{n}.mp3 (add ?delay=ms to send it slowly,
 * in 1 KB pieces). /stream/.../7.html stand in for a live stream server's status page:
 * /stream/7.html, /stream/slow/7.html (after 500 ms), /stream/commas/7.html (a song with commas),
 * /stream/short/7.html and /stream/words/7.html (not six numbers). The tests' odd inputs are
 * /html/page.mp3 (answers text/html) and the feeds /feeds/odd.xml (odd titles and durations, an
 * item without audio), /feeds/page.xml (an HTML page), /feeds/broken.xml (cut off) and
 * /feeds/slow.xml (trickles in for 10 s). Anything else is a 404.
 */
public final class StubPodcastHost {
    public static final int PORT = 8093;
    static final String[] PODCASTS = {"1593100697", "31270"};
    static final int EPISODES = 3;
    private static final Pattern EPISODE = Pattern.compile("/podcast/(\\d+)/episode(\\d+)\\.mp3");
    private static final Pattern FEED = Pattern.compile("/podcast/(\\d+)/feed\\.xml");
    private static final String HEAD = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
            + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Channel</title>";
    private static final String LIVE = "<html><body>12,1,20,100,9,128,Live Song</body></html>";
    private static final Map<String, String> PAGES = Map.of(
            "/stream/7.html", LIVE,
            "/stream/slow/7.html", LIVE,
            "/stream/commas/7.html", "<html><body>3,0,5,50,2,64,Song, Part 2</body></html>",
            "/stream/short/7.html", "<html><body>12,1,20</body></html>",
            "/stream/words/7.html", "<html><body>many,1,20,100,9,128,Song</body></html>",
            "/html/page.mp3", "<html><body>Not audio</body></html>",
            "/feeds/odd.xml", HEAD + "<item><title>Long</title><itunes:title>Other</itunes:title>"
                    + "<description><![CDATA[<b>Bold</b>]]></description><enclosure url=\"http://x/long.mp3\"/>"
                    + "<itunes:duration>1:02:03</itunes:duration></item>"
                    + "<item><title>Short</title><enclosure url=\"http://x/short.mp3\"/><itunes:duration>12:34</itunes:duration></item>"
                    + "<item><title>Odd</title><enclosure url=\"http://x/odd.mp3\"/><itunes:duration>soon</itunes:duration></item>"
                    + "<item><title>No audio</title></item></channel></rss>",
            "/feeds/page.xml", "<html><body><item><title>x</title></item></body></html>",
            "/feeds/broken.xml", HEAD + "<item><title>Cut",
            "/feeds/slow.xml", HEAD + "<!-- more -->".repeat(400) + "</channel></rss>");

    /** How often /feeds/slow.xml was asked for: a test's sign that a fetch of it is under way. */
    static final AtomicInteger slowFeedRequests = new AtomicInteger();
    /** While set, both podcasts' feed.xml answer as this path does (a missing or a slow feed). */
    static volatile String feedPath;

    private static HttpServer server;

    private StubPodcastHost() {
    }

    /**
     * Starts the host on PORT once; later calls find it running.
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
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
        if (feedPath != null && FEED.matcher(path).matches()) path = feedPath;
        String query = exchange.getRequestURI().getQuery();
        Matcher feed = FEED.matcher(path);
        Matcher episode = EPISODE.matcher(path);
        if (feed.matches() && isPodcast(feed.group(1))) {
            send(exchange, "application/rss+xml", feed(feed.group(1)).getBytes(StandardCharsets.UTF_8));
        } else if (episode.matches() && isPodcast(episode.group(1))
                && Integer.parseInt(episode.group(2)) >= 1 && Integer.parseInt(episode.group(2)) <= EPISODES) {
            int n = Integer.parseInt(episode.group(2));
            byte[] audio = new byte[episodeBytes(n)];
            for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * n);
            long delay = query != null && query.startsWith("delay=") ? Long.parseLong(query.substring(6)) : 0;
            send(exchange, "audio/mpeg", audio, 1024, delay);
        } else if (path.equals("/feeds/slow.xml")) {
            slowFeedRequests.incrementAndGet();
            send(exchange, "application/rss+xml", PAGES.get(path).getBytes(StandardCharsets.UTF_8), 13, 25);
        } else if (PAGES.containsKey(path)) {
            byte[] page = PAGES.get(path).getBytes(StandardCharsets.UTF_8);
            String type = path.endsWith(".xml") ? "application/rss+xml" : "text/html";
            send(exchange, type, page, page.length, path.startsWith("/stream/slow/") ? 500 : 0);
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

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, type, body, body.length, 0);
    }

    /**
     * Sends body in pieces of the given size, each after a delay of delayPerPiece ms.
     */
    private static void send(HttpExchange exchange, String type, byte[] body, int piece, long delayPerPiece)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += piece) {
                if (delayPerPiece > 0) {
                    out.flush();
                    Thread.sleep(delayPerPiece);
                }
                out.write(body, offset, Math.min(piece, body.length - offset));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away, e.g. a cancelled download or expansion
        }
    }
}
