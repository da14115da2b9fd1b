package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The episodes of one podcast, in order, with the one being played and how playback moves on.
 * Two playlists are the same list when their ids match; a list built without an id takes its
 * name as id, so it matches the same list rebuilt later or held by the audio service.
 */
public class Playlist {

    public enum AdvanceMode { MANUAL }

    public enum AdvanceTrigger { MANUAL, TRACK_END }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public String id;
    public String name;
    public String title;
    public String url;
    public String licenseUrl;
    public String pubdate;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /**
     * Full class name of the episode screen that shows this list's items.
     */
    public String activityClassName;
    /**
     * Simple name of that screen, matched with contains().
     */
    public String activityName = "";
    public String audioFolder = "";
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Lists are held in memory as a whole, so there is never anything left to load.
     */
    static void ensureLoaded() {
    }

    /**
     * True when the type array names a feed, which the playlist manager has to expand.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) return true;
        }
        return false;
    }

    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list with the same items in the same order.
     */
    public boolean isEqualTo(Object other) {
        if (other == this) return true;
        if (!(other instanceof Playlist) || !isSame((Playlist) other)) return false;
        Playlist list = (Playlist) other;
        if (list.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSame(list.items.get(i))) return false;
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) return i;
        }
        return -1;
    }

    /**
     * -1 when no item is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current one as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Steps back one item; from the first item it wraps to the last only when repeating all.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the item that plays next. At the end of a track ONE_TRACK keeps the same item and
     * OFF stops; otherwise the next item follows, and after the last one the first only when
     * repeating all. Returns false when there is no item to move to.
     */
    public boolean advance(AdvanceTrigger trigger) {
        if (items.isEmpty()) return false;
        if (trigger == AdvanceTrigger.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
            return repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Collects the items of a playlist: plain tracks as they are, feeds expanded into their
     * episodes. Expansion runs on a worker thread and can be cancelled from another; a feed that
     * cannot be fetched or read fails it, and build() then returns null.
     */
    public static class PlaylistBuilder {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int TIMEOUT_MILLIS = 20000;

        public String name;
        public String title;
        public String url;
        public String licenseUrl;
        public String pubdate;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String activityClassName;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId,
                                         int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /**
         * Adds one item per entry of the parallel arrays; a PODCAST entry is fetched and adds its
         * episodes instead. Stops at a cancel or at the first feed that fails.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.PODCAST) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Fetches an RSS 2.0 feed and adds each item that has an enclosure as an EPISODE. A cancel
         * is honoured between reads and between items.
         */
        private void addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // a host that stops answering fails the feed instead of holding the worker
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try (InputStream in = new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public int read(byte[] buffer, int offset, int count) throws IOException {
                        if (cancelled) throw new InterruptedIOException("cancelled");
                        return super.read(buffer, offset, count);
                    }
                }) {
                    readFeed(in);
                }
            } catch (IOException | XmlPullParserException e) {
                if (!cancelled) failed = true;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                throw new XmlPullParserException("not an RSS feed");
            }
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                boolean plain = "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG && plain && "item".equals(tag)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.EPISODE);
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if (plain && "title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if (plain && "description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if (plain && "pubDate".equals(tag)) {
                        item.date = parser.nextText();
                    } else if (plain && "enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (ITUNES.equals(parser.getNamespace()) && "duration".equals(tag)) {
                        item.duration = parseDuration(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && plain && "item".equals(tag) && item != null) {
                    if (item.uri != null && !item.uri.isEmpty()) items.add(item);
                    item = null;
                }
            }
        }

        /**
         * Seconds from an itunes:duration given as seconds or as [h:]mm:ss; 0 when unreadable.
         */
        private static int parseDuration(String text) {
            String[] parts = text == null ? new String[0] : text.trim().split(":");
            if (parts.length == 0 || parts.length > 3) return 0;
            int seconds = 0;
            try {
                for (String part : parts) seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return Math.max(seconds, 0);
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) return null;
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.title = title;
            playlist.url = url;
            playlist.licenseUrl = licenseUrl;
            playlist.pubdate = pubdate;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.activityClassName = activityClassName;
            if (activityClassName != null) {
                playlist.activityName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            }
            playlist.advanceMode = advanceMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads or writes one playlist file, JSON in the app's private files. One instance serves one
     * load (open, then read) or one save; its state moves PENDING, RUNNING, then DONE or ERROR,
     * and can be set to CANCELLED from another thread, which stops the work at its next step.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /**
         * When the opened file was last written, in epoch milliseconds.
         */
        public long lastModified;
        private final Playlist playlist;
        private String text;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Returns early when cancelled.
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            moveTo(FileState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                text = bytes.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                throw failed(e);
            }
        }

        /**
         * Builds the playlist from what open() read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                if (text == null) throw new IOException("not open");
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) throw new InterruptedIOException("cancelled");
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.date = string(o, "date");
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.title = string(json, "title");
                p.url = string(json, "url");
                p.licenseUrl = string(json, "licenseUrl");
                p.pubdate = string(json, "pubdate");
                p.description = string(json, "description");
                p.imageUrl = string(json, "imageUrl");
                p.author = string(json, "author");
                p.link = string(json, "link");
                p.activityClassName = string(json, "activityClassName");
                p.activityName = json.optString("activityName");
                p.audioFolder = json.optString("audioFolder");
                p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                moveTo(FileState.DONE);
                return p;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                throw failed(e);
            }
        }

        /**
         * Writes the playlist given to the constructor; nothing is written once cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(FileState.RUNNING);
            try {
                if (playlist == null) throw new IOException("no playlist");
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("date", item.date)
                            .put("artist", item.artist).put("album", item.album)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("url", playlist.url)
                        .put("licenseUrl", playlist.licenseUrl).put("pubdate", playlist.pubdate)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link)
                        .put("activityClassName", playlist.activityClassName)
                        .put("activityName", playlist.activityName).put("audioFolder", playlist.audioFolder)
                        .put("advanceMode", playlist.advanceMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                if (isCancelled()) throw new InterruptedIOException("cancelled");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                moveTo(FileState.DONE);
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /**
         * Moves to ERROR and hands the failure on as an IOException.
         */
        private IOException failed(Exception e) {
            moveTo(FileState.ERROR);
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /**
         * A cancelled file stays cancelled.
         */
        private void moveTo(FileState next) {
            if (state != FileState.CANCELLED) state = next;
        }

        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }
    }
}
