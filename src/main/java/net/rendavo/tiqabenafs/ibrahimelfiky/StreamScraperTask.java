package net.rendavo.tiqabenafs.ibrahimelfiky;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, the 7.html beside the stream's url, whose body is
 * "current,status,peak,max,unique,bitrate,song". Delivers null when the page cannot be read or
 * does not say that.
 */
public class StreamScraperTask extends PendingTrackTask<String> {
    public StreamScraperTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String url = params[0];
        try {
            return parse(read(url + (url.endsWith("/") ? "" : "/") + "7.html"));
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static String read(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            // The stream server answers with the audio itself unless the client names a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The song title may hold commas, so it is everything after the sixth one.
     */
    private static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
