/*
 * Checks how Playlist is built from plain files and podcast feeds, how PlaylistFile saves and
 * reads it, and how the two playlist managers answer service intents. expand types each entry by
 * its prefix and passes the path as title and description too, so feeds are fetched from the local
 * host during build. Manager records bundle each manager's service class, action prefix, file
 * name, playlist setter and getter and the four resource arrays used to expand. record turns a
 * manager's broadcasts into "ACTION STATUS" strings, and send starts an intent and waits for the
 * expected string among the events added after it. Tests looping over MANAGERS run the same steps
 * for both managers.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix used in full class names and in the managers' intent extra keys.
     */
    static final String P = "net.rendavo.tiqabenafs.ibrahimelfiky.";
    /**
     * Base of the podcast paths on the local host; FEED_1593 is the feed that expands to three
     * episodes.
     */
    static final String HOST = "http://localhost:8093/podcast/";
    static final String FEED_1593 = HOST + "1593100697/feed.xml";
    /**
     * Base path of the feeds used by the rule and failure tests.
     */
    private static final String FEEDS = "http://localhost:8093/feeds/";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHarness harness;

    @Before
    public void setUp() {
        harness = new AppHarness();
    }

    private static Playlist.PlaylistBuilder expand(String... files) {
        String[] types = new String[files.length];
        // Entries starting with "http" become "podcast" and the rest "file";
        // expand("/sdcard/a.mp3", FEED_1593) gives file, podcast.
        for (int i = 0; i < files.length; i++) types[i] = files[i].startsWith("http") ? "podcast" : "file";
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types);
    }

    @Test
    public void feedItemsBecomeEpisodesAfterPlainTracks() {
        Playlist list = expand("/sdcard/a.mp3", FEED_1593).build();
        assertEquals(4, list.size());
        assertEquals(AudioItem.TrackType.FILE, list.getItem(0).type);
        AudioItem second = list.getItem(2);
        assertEquals(AudioItem.TrackType.EPISODE, second.type);
        assertEquals("Episode 2 of podcast 1593100697", second.title);
        assertEquals("About episode 2 of podcast 1593100697", second.description);
        assertEquals("Mon, 02 Jun 2026 10:00:00 +0000", second.date);
        assertEquals(HOST + "1593100697/episode2.mp3", second.uri);
        // Duration is held as a whole number, 120 for this episode.
        assertEquals(120, second.duration);
    }

    @Test
    public void feedRulesForTitlesDurationsAndItemsWithoutAudio() {
        // The feed yields three items; the asserts pin the kept title, the description with its
        // markup intact and each duration, with 0 for the third item.
        Playlist list = expand(FEEDS + "odd.xml").build();
        assertEquals(3, list.size());
        assertEquals("Long", list.getItem(0).title);
        assertEquals("<b>Bold</b>", list.getItem(0).description);
        assertEquals(3723, list.getItem(0).duration);
        assertEquals(754, list.getItem(1).duration);
        assertEquals(0, list.getItem(2).duration);
    }

    @Test
    public void feedThatCannotBeFetchedOrReadFailsTheBuild() throws IOException {
        // Binds a free port and closes it, so nothing listens there and the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        String refused = "http://localhost:" + closed.getLocalPort() + "/feed.xml";
        closed.close();
        // Each of the four feeds fails the whole build even with a plain file after it, and leaves
        // the builder neither cancelled, running nor pending.
        for (String url : new String[] {HOST + "0/feed.xml", FEEDS + "page.xml", FEEDS + "broken.xml", refused}) {
            Playlist.PlaylistBuilder builder = expand(url, "/sdcard/after.mp3");
            assertNull(url, builder.build());
            assertFalse(url, builder.isCancelled() || builder.isRunning() || builder.isPending());
        }
    }

    @Test
    public void cancelStopsExpansionBeforeAndDuringTheFetch() throws Exception {
        Playlist.PlaylistBuilder before = new Playlist.PlaylistBuilder("id", "name");
        // Cancelling before addTracks makes build return null even for a plain file.
        before.cancel();
        assertNull(before.addTracks(new String[] {"/a.mp3"}, new String[0], new String[0], new String[] {"file"}).build());

        Playlist.PlaylistBuilder during = new Playlist.PlaylistBuilder("id", "name");
        // The request count tells when the worker's fetch has reached the host; the loop waits for
        // it for at most 5 s.
        int requests = StubPodcastHost.slowFeedRequests.get();
        Thread worker = new Thread(() -> during.addTracks(new String[] {FEEDS + "slow.xml"},
                new String[0], new String[0], new String[] {"podcast"}));
        worker.start();
        long end = System.currentTimeMillis() + 5000;
        while (StubPodcastHost.slowFeedRequests.get() == requests && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(during.isRunning());
        // Cancelling during the fetch must release the worker within 2 s and leave build returning
        // null.
        during.cancel();
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertTrue(during.isCancelled());
        assertNull(during.build());
    }

    @Test
    public void playlistFileRoundTripKeepsFieldsItemsAndCurrentIndex() throws IOException {
        Playlist.PlaylistBuilder builder = expand("/sdcard/a.mp3", FEED_1593);
        // Fields set on the builder before build, so the round trip can check they survive.
        builder.title = "Title";
        builder.activityClassName = P + "Podcast31270_Episode";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist list = builder.build();
        // A non-zero index, so the read list must restore it rather than start at 0.
        list.setCurrentIndex(2);
        Playlist.PlaylistFile saver = new Playlist.PlaylistFile(list);
        saver.save(app, "x.json");
        assertEquals(Playlist.PlaylistFile.FileState.DONE, saver.state);

        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.open(app, "x.json");
        // open records the file's modification time before read parses it.
        assertEquals(app.getFileStreamPath("x.json").lastModified(), loader.lastModified);
        Playlist read = loader.read(app);
        assertEquals(Playlist.PlaylistFile.FileState.DONE, loader.state);
        assertTrue(read.isEqualTo(list));
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Title", read.title);
        // Saved with the full class name, read back as activityName without the package prefix.
        assertEquals("Podcast31270_Episode", read.activityName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        AudioItem item = read.getItem(2);
        assertEquals(list.getItem(2).date, item.date);
        assertEquals(120, item.duration);
        assertEquals(AudioItem.TrackType.EPISODE, item.type);
    }

    @Test
    public void playlistFileErrorsAndCancel() throws IOException {
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        // open on a missing file throws FileNotFoundException and leaves the object in an error
        // state.
        assertThrows(FileNotFoundException.class, () -> missing.open(app, "none.json"));
        assertTrue(missing.hasError());
        // Valid JSON whose items is a number, so read throws IOException.
        write("bad.json", "{\"items\": 3}");
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.open(app, "bad.json");
        assertThrows(IOException.class, () -> bad.read(app));
        assertTrue(bad.hasError());
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(expand("/a.mp3").build());
        // A file object marked CANCELLED refuses to save and writes nothing.
        cancelled.state = Playlist.PlaylistFile.FileState.CANCELLED;
        assertThrows(IOException.class, () -> cancelled.save(app, "c.json"));
        assertFalse(app.getFileStreamPath("c.json").exists());
    }

    /** One of the two playlist managers, as the tests drive it. */
    record Manager(Class<?> service, String prefix, String file, Consumer<Playlist> set, Supplier<Playlist> get,
                   int... arrays) {
        /**
         * Action is prefix + "action." + action, sent to the manager's service with the file name
         * and age limit as extras; a LOAD with 0 accepts a file that a one-day limit calls stale.
         */
        Intent intent(Context context, String action, long maxAge) {
            return new Intent(prefix + "action." + action, null, context, service)
                    .putExtra(P + "PlaylistManager.extra.FILENAME", file)
                    .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        }

        PlaylistStatus status(ContextWrapper context) {
            // getStatus is static on each manager class, so the call goes to the one matching
            // service.
            return service == Podcast31270_PlaylistManager.class ? Podcast31270_PlaylistManager.getStatus(context)
                    : Podcast_1593100697_3a05d2b5dc_PlaylistManager.getStatus(context);
        }
    }

    /**
     * Index 0 is the manager ListScreenTest uses; each arrays list is in FILES, TITLES,
     * DESCRIPTIONS, TRACK_TYPES order, which expandIntent relies on.
     */
    static final Manager[] MANAGERS = {
            new Manager(Podcast_1593100697_3a05d2b5dc_PlaylistManager.class,
                    Podcast_1593100697_3a05d2b5dc_PlaylistManager.getActionPrefix(), "Podcast_1593100697_3a05d2b5dc_playlist.json",
                    Podcast_1593100697_3a05d2b5dc_PlaylistManager::setLoadedPlaylist,
                    Podcast_1593100697_3a05d2b5dc_PlaylistManager::getLoadedPlaylist,
                    R.array.Podcast_1593100697_3a05d2b5dc_track_files, R.array.Podcast_1593100697_3a05d2b5dc_track_titles,
                    R.array.Podcast_1593100697_3a05d2b5dc_track_descriptions, R.array.Podcast_1593100697_3a05d2b5dc_track_types),
            new Manager(Podcast31270_PlaylistManager.class, Podcast31270_PlaylistManager.getActionPrefix(),
                    "Podcast31270_playlist.json", Podcast31270_PlaylistManager::setCurrentPlaylist,
                    Podcast31270_PlaylistManager::getCurrentPlaylist, R.array.Podcast31270_track_files,
                    R.array.Podcast31270_track_titles, R.array.Podcast31270_track_descriptions, R.array.Podcast31270_track_types),
    };

    /** Records the manager's broadcasts as "ACTION STATUS", with the status when each arrives. */
    static List<String> record(AppHarness harness, Manager manager) {
        Application app = RuntimeEnvironment.getApplication();
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        // Each name becomes prefix + "broadcast." + name.
        for (int i = 0; i < actions.length; i++) actions[i] = manager.prefix() + "broadcast." + actions[i];
        // Keeps the text after the action's last dot and appends the status read on arrival,
        // giving for example "PLAYLIST_SAVED SAVED".
        return harness.listen(intent -> intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                + " " + manager.status(app), actions);
    }

    private void write(String name, String text) throws IOException {
        // Writes into the app's private files, where getFileStreamPath looks.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(List<String> events, Intent intent, String expected) {
        // Only events added after before are searched, so an earlier identical event does not end
        // the wait; the failure message lists all events.
        int before = events.size();
        app.startService(intent);
        assertTrue(expected + " in " + events, harness.await(() -> events.subList(before, events.size()).contains(expected), 10000));
    }

    @Test
    public void managersLoadFreshStaleAndNotFoundAndSave() {
        for (Manager manager : MANAGERS) {
            List<String> events = record(harness, manager);
            // With no file yet, a load under a one-day limit reports NOT_FOUND.
            send(events, manager.intent(app, "LOAD", 86400000L), "PLAYLIST_NOT_LOADED NOT_FOUND");
            Playlist saved = expand("/a.mp3", "/b.mp3").build();
            manager.set().accept(saved);
            send(events, manager.intent(app, "SAVE", 0), "PLAYLIST_SAVED SAVED");
            // Clearing the held list makes the next LOAD read from the file.
            manager.set().accept(null);
            send(events, manager.intent(app, "LOAD", 86400000L), "PLAYLIST_LOADED FRESH");
            assertTrue(saved.isEqualTo(manager.get().get()));
            File file = app.getFileStreamPath(manager.file());
            // Ages the file by two days, past the 86400000 ms limit, so it loads as STALE; a limit
            // of 0 then loads it as FRESH.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            send(events, manager.intent(app, "LOAD", 86400000L), "PLAYLIST_NOT_LOADED STALE");
            send(events, manager.intent(app, "LOAD", 0), "PLAYLIST_LOADED FRESH");
            manager.set().accept(null);
            // With no list held, SAVE fails with ERROR_SAVING.
            send(events, manager.intent(app, "SAVE", 0), "ERROR ERROR_SAVING");
        }
    }

    private static Intent expandIntent(Manager manager, Context context) {
        // Extra names paired by index with Manager.arrays.
        String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // SAVE_AFTER_EXPANDING makes the manager save after expanding, which is why callers wait
        // for PLAYLIST_SAVED.
        Intent intent = manager.intent(context, "EXPAND", 0).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < 4; i++) intent.putExtra(P + "PlaylistManager.extra." + arrays[i] + "_RES_ID", manager.arrays()[i]);
        return intent;
    }

    @Test
    public void managersExpandTheirFeedKeepingTheListsDetailsThenSave() {
        for (Manager manager : MANAGERS) {
            List<String> events = record(harness, manager);
            // A placeholder built from the context; the expanded list must keep its name as id and
            // its episode class name.
            Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
            placeholder.name = "list";
            placeholder.activityClassName = P + "Podcast31270_Episode";
            manager.set().accept(placeholder.build());
            AudioService player = harness.service(AudioService.class);
            // The player holds the placeholder, and after expansion it too holds the three-item
            // list.
            player.setPlaylist(manager.get().get());
            send(events, expandIntent(manager, app), "PLAYLIST_SAVED SAVED");
            assertTrue(events.get(0).startsWith("PLAYLIST_EXPANDED"));
            Playlist expanded = manager.get().get();
            assertEquals(3, expanded.size());
            assertEquals(3, player.getPlaylist().size());
            assertEquals("list", expanded.id);
            assertEquals(P + "Podcast31270_Episode", expanded.activityClassName);
            assertTrue(app.getFileStreamPath(manager.file()).exists());
        }
    }

    @Test
    public void managersCancelARunningExpansion() {
        // Every expansion now fetches slow.xml, whose request count shows when a fetch has begun.
        StubPodcastHost.feedPath = "/feeds/slow.xml";
        for (Manager manager : MANAGERS) {
            List<String> events = record(harness, manager);
            // An empty list is held before EXPAND is sent.
            manager.set().accept(expand().build());
            int requests = StubPodcastHost.slowFeedRequests.get();
            app.startService(expandIntent(manager, app));
            assertTrue(harness.await(() -> StubPodcastHost.slowFeedRequests.get() > requests, 5000));
            // CANCEL during the fetch ends in CANCELLED_EXPANDING, and no file is written although
            // saving after expanding was requested.
            send(events, new Intent(manager.prefix() + "action.CANCEL", null, app, manager.service()),
                    "ERROR CANCELLED_EXPANDING");
            assertFalse(app.getFileStreamPath(manager.file()).exists());
        }
    }
}
