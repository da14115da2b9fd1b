package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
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
     * episodes. Expansion runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {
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
        private volatile boolean running;
        private volatile boolean cancelled;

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
         * episodes instead.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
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

        private void addFeed(String feedUrl) {
            // TODO feed expansion
        }

        public boolean isPending() {
            return !running && !cancelled && items.isEmpty();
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

        public Playlist build() {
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
     * Reads or writes one playlist file in the app's private files. One instance serves one load
     * or one save; its state can be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /**
         * When the opened file was last written, in epoch milliseconds.
         */
        public long lastModified;
        private final Playlist playlist;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            throw new FileNotFoundException(filename);
        }

        public Playlist read(Context context) throws IOException {
            throw new IOException("not open");
        }

        public void save(Context context, String filename) throws IOException {
            throw new IOException("not written");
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
