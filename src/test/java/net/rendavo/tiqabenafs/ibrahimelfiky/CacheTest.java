/*
 * Checks AudioCacheMap directly, then the loader, saver and cache services through AppHarness.
 * setUp mounts external storage, creates the harness first and registers one listener for the
 * loader, saver and download broadcasts, whose intents gather in replies for the whole test.
 * awaitReply polls that list through harness.await, which also runs the services and the main
 * looper. The map tests use no services, apart from waiting for a file deletion, while the last
 * test runs a real download from the local podcast host.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules the downloads rest on: the cache map's status notices, merge, capacity and paths, the
 * loader's answers, and a download recorded in a cache file that is no longer the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "net.rendavo.tiqabenafs.ibrahimelfiky.";
    private static final String EPISODES = "http://localhost:" + StubPodcastHost.PORT + "/podcast/";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHarness harness;
    private List<Intent> replies;

    @Before
    public void setUp() {
        // Set before the harness, so the services it creates already see storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        harness = new AppHarness();
        // Registered before any test step, so no broadcast is missed, even one sent before the
        // test starts waiting for it.
        replies = harness.listen(P + "AudioCacheLoader.broadcast.LOADED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                P + "AudioCacheLoader.broadcast.ERROR", P + "AudioCacheSaver.broadcast.SAVED",
                P + "AudioCache.broadcast.DOWNLOADED");
    }

    /**
     * Rescans every recorded reply on each poll and keeps the last match. The one-element array
     * lets the lambda hand the match back. The test fails, with the action as its message, after
     * 10 seconds.
     */
    private Intent awaitReply(String action) {
        Intent[] found = new Intent[1];
        assertTrue(action, harness.await(() -> {
            for (Intent reply : replies) {
                if (reply.getAction().equals(P + action)) found[0] = reply;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    /**
     * Setting QUEUED twice gives one notice, and setProgress and setDownloaded give none, because
     * they do not change the status. An unknown key reads as the shared empty item with progress
     * -1.
     */
    @Test
    public void mapTellsItsListenerOfEachStatusChangeOnly() {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (key, status) -> heard.add(key + " " + status);

        assertSame(CacheItem.empty(), map.getItem("a"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("a"));
        assertEquals(-1, map.getProgress("a"));
        map.setProgress("a", 10);
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setDownloaded("a", true);
        map.setProgressAndStatus("a", 20, CacheItem.CacheStatus.DOWNLOADED);

        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), heard);
        assertEquals(20, map.getProgress("a"));
    }

    /**
     * Entry a comes from live (9, not 1), b stays from loaded, and the later change of live to 5
     * does not reach loaded, so the merge does not share entries.
     */
    @Test
    public void mergeKeepsBothMapsEntriesAndTheOtherMapWins() {
        AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        loaded.setProgress("a", 1);
        loaded.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap live = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        live.setProgress("a", 9);

        loaded.mergeFrom(live);
        live.setProgress("a", 5);

        assertEquals(9, loaded.getProgress("a"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus("b"));
    }

    /**
     * The capacity is 2. After a and b are added, reading a makes b the least recently used, so c
     * evicts b and d then evicts a. The deleter reports a with success true, and its file is gone.
     */
    @Test
    public void beyondItsCapacityTheMapDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        File file = new File(app.getFilesDir(), "a.mp3");
        new FileOutputStream(file).close();
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.CacheStatus.QUEUED);
        // This read counts as a use of a.
        map.getStatus("a");

        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.contains("b"));
        map.setStatus("d", CacheItem.CacheStatus.QUEUED);

        assertFalse(map.contains("a"));
        // The test waits for the deleter's notice instead of expecting it at once on this thread.
        assertTrue(harness.await(() -> !deleted.isEmpty(), 5000));
        assertEquals(List.of("a true"), deleted);
        assertFalse(file.exists());
    }

    /**
     * Two uris that end in the same name, episode1.mp3, get different paths in the map's
     * directory. Once a file exists at the first path, asking again for the same uri gives yet
     * another path.
     */
    @Test
    public void newPathsKeepSameNamedEpisodesApartAndLeaveExistingFilesAlone() throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String first = map.createPath(EPISODES + "1593100697/episode1.mp3?delay=5");
        String other = map.createPath(EPISODES + "31270/episode1.mp3");

        assertNotEquals(first, other);
        assertTrue(first.endsWith("_episode1.mp3"));
        assertEquals(map.getDirectory(), new File(first).getParent());
        new File(first).getParentFile().mkdirs();
        new FileOutputStream(first).close();
        assertNotEquals(first, map.createPath(EPISODES + "1593100697/episode1.mp3?delay=5"));
    }

    /**
     * Round trip: the saver writes the map to saved.dat, then the loader rebuilds it. A missing
     * file and a cut-off JSON file each get their own answer.
     */
    @Test
    public void loaderRestoresWhatTheSaverWroteAndAnswersMissingAndBrokenFiles() throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setPath("a", "/cache/a.mp3");
        map.setDownloaded("a", true);
        map.setProgressAndStatus("a", 42, CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("b", CacheItem.CacheStatus.DOWNLOADING);
        AudioCacheService.registerCache("saved.dat", map);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        awaitReply("AudioCacheSaver.broadcast.SAVED");
        // Dropping the registration means the map that findCache returns afterwards can only be
        // the one the loader read back.
        AudioCacheService.registerCache("saved.dat", null);

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        awaitReply("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.findCache("saved.dat");
        assertNotNull(loaded);
        CacheItem a = loaded.getItem("a");
        assertEquals("/cache/a.mp3 a.mp3 true 42 DOWNLOADED", a.path + " " + a.filename + " " + a.downloaded + " " + a.progress + " " + a.status);
        // a download cut off by the end of the process is queued again
        assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("b"));

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // The MERGE_AND_DELETE flag sent with the request comes back on the not-found reply.
        assertTrue(awaitReply("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("{\"items\":[{\"key\":".getBytes());
        }
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "broken.dat"));
        assertEquals("broken.dat", awaitReply("AudioCacheLoader.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    /**
     * A download starts while audio_cache.dat is the current file, and other.dat becomes current
     * before it ends. The finished download is absent from the current cache, yet audio_cache.dat
     * on disk records it as downloaded, with the episode's full length.
     */
    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = EPISODES + "31270/episode1.mp3?delay=50";
        AudioCacheService cache = harness.service(AudioCacheService.class);
        cache.setCurrentFilename("audio_cache.dat");
        assertTrue(cache.download(uri, false));
        // The file switch must happen during the download, so the test waits until it is running.
        assertTrue(harness.await(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING, 5000));

        cache.setCurrentFilename("other.dat");

        assertEquals(uri, awaitReply("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isDownloaded(uri));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertEquals(StubPodcastHost.episodeBytes(1), new File(saved.getPath(uri)).length());
    }
}
