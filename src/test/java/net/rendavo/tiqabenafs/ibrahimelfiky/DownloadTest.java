/*
 * Drives downloads from the episode and list screens against a local podcast host. It checks the
 * progress bar, status line and notification, playback from the downloaded file, deleting,
 * cancelling, the error messages for bad answers, and cache state reloaded after the services
 * restart. Each test first marks external storage as mounted and makes download the default play
 * mode, then builds a fresh AppHarness. Playlists are built in memory and handed to a playlist
 * manager before the screen starts. Conditions are waited for through harness.await with a time
 * limit.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads started from the screens against the stand-in host: progress, download and play,
 * delete, cancel, the host's errors, and the cache state across a restart of the services.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Base URL of the podcast's episodes on the local host; tests append a file name, sometimes
     * with a query.
     */
    private static final String EPISODES = "http://localhost:" + StubPodcastHost.PORT + "/podcast/1593100697/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    /**
     * Replaced in the restart test, so helpers read this field rather than keeping an earlier
     * harness.
     */
    private AppHarness harness;

    @Before
    public void setUp() {
        // Downloads are listed from the external files directory, so storage must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes the preference synchronously, so it is in place before the harness and
        // screens read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        harness = new AppHarness();
    }

    /**
     * Builds one track per URL, titled "Episode 1", "Episode 2" and so on in order, each with type
     * "episode"; the titles array fills both title arguments.
     */
    private static Playlist playlist(String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Episode " + (i + 1);
            types[i] = "episode";
        }
        return new Playlist.PlaylistBuilder("downloads", "downloads").addTracks(urls, titles, titles, types).build();
    }

    private ActivityController<Podcast_1593100697_3a05d2b5dc_Episode> openEpisode(Playlist list) {
        // The episode screen takes its list from this manager, so the list must be set before the
        // activity is built.
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(list);
        Intent intent = new Intent(app, Podcast_1593100697_3a05d2b5dc_Episode.class).putExtra("TRACK_INDEX", 0);
        ActivityController<Podcast_1593100697_3a05d2b5dc_Episode> controller =
                Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc_Episode.class, intent).setup();
        // Lets the harness deliver what the screen's setup sent before the test acts on it.
        harness.deliver();
        return controller;
    }

    private static String statusLine(Podcast_1593100697_3a05d2b5dc_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * An entry that the code's own flags keep out of the context menus, as their handler gets it.
     */
    private static MenuItem menuItem(int group, int id) {
        // The handler dispatches on the group and id; the empty title is never displayed.
        return new RoboMenu().add(group, id, 0, "");
    }

    private static String rowStatus(Podcast_1593100697_3a05d2b5dc list, int index) {
        // lets the list lay out its rows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The holder is null for a row that is not laid out, which is why the idle above comes
        // first.
        RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(index);
        return ((TextView) row.itemView.findViewById(R.id.episode_status)).getText().toString();
    }

    private File[] cachedFiles() {
        // listFiles returns null when the directory cannot be listed; that case counts as no
        // cached files.
        File[] files = app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Has the player play the first episode of another list and moves it 5 s in.
     */
    private AudioService busyPlayer(Playlist other) {
        AudioService player = harness.service(AudioService.class);
        player.setPlaylist(other);
        // Sends the play action through startService and delivers it, so the player is playing
        // before the seek.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class));
        harness.deliver();
        assertTrue(player.isPlaying());
        // A place 5000 ms into the other list's episode, which later checks require never to be
        // copied to the downloaded episode.
        player.seekTo(5000);
        return player;
    }

    @Test
    public void playInDownloadModeDownloadsWithProgressThenPlaysTheFile() {
        // Every media source reports 60000 ms, so the shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The query is part of the URI the cache is asked about, so the same string is used for
        // every lookup.
        String uri = EPISODES + "episode1.mp3?delay=100";
        Podcast_1593100697_3a05d2b5dc_Episode episode = openEpisode(playlist(uri)).get();
        AudioCacheService cache = harness.service(AudioCacheService.class);
        ProgressBar bar = episode.findViewById(R.id.download_progress);

        episode.findViewById(R.id.play).performClick();

        // One flag per sign of progress, in the order bar, status line, notification; each is
        // OR-ed in on any poll because they are only visible while the download runs.
        boolean[] seen = new boolean[3];
        assertTrue(harness.await(() -> {
            // Progress strictly between 0 and max proves a middle state, not just the start or the
            // end.
            seen[0] |= bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && bar.getProgress() < bar.getMax();
            seen[1] |= statusLine(episode).startsWith("Downloading ") && statusLine(episode).endsWith(" of 20 kB");
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            seen[2] |= notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            // The poll ends once the cache reports the episode downloaded; the flags keep whatever
            // was seen before.
            return cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED;
        }, 15000));
        assertTrue("progress bar moved", seen[0]);
        assertTrue("status line counted the bytes", seen[1]);
        assertTrue("progress notification", seen[2]);
        assertEquals(View.GONE, bar.getVisibility());
        File file = new File(cache.getFilePath(uri));
        // The file must be complete: exactly the byte length the host serves for episode 1.
        assertEquals(StubPodcastHost.episodeBytes(1), file.length());
        // The path found by file name must equal the full path the cache reports for the URI.
        assertEquals(file.getPath(), cache.getLocalPath(cache.getFileName(uri)));
        // the service leaves the foreground once no download is left
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // then the episode plays from the downloaded file
        AudioService player = harness.service(AudioService.class);
        // Playback starts on its own after the download, so it is awaited rather than checked at
        // once.
        assertTrue(harness.await(player::isPlaying, 5000));
        assertTrue(player.isPlayingCachedFile());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void listDownloadAndPlayPlaysTheFileThenDeleteRemovesIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Podcast_1593100697_3a05d2b5dc list = harness.openList(playlist(EPISODES + "episode1.mp3", EPISODES + "episode2.mp3")).get();
        // Waits until the list shows both rows before using row indexes.
        assertTrue(harness.await(() -> list.recyclerView.getAdapter().getItemCount() == 2, 5000));
        AudioCacheService cache = harness.service(AudioCacheService.class);
        AudioService player = harness.service(AudioService.class);
        String uri = EPISODES + "episode2.mp3";

        // Calls the context-menu handler directly with an item that no menu shows, built by
        // menuItem.
        list.onContextItemSelected(menuItem(11, 1));

        // the PendingIntent sent after the download plays that episode from the downloaded file
        assertTrue(harness.await(player::isPlaying, 10000));
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(player.isPlayingCachedFile());
        assertTrue(cache.isDownloaded(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // The row's text changes only after the cache does, so it is polled.
        assertTrue(harness.await(() -> "Downloaded".equals(rowStatus(list, 1)), 5000));

        harness.choose(list, PlaybackTest.row(list, 1), R.string.audio_context_menu_delete);

        // The toast follows the deletion, so the file and cache checks after it see the finished
        // state.
        assertTrue(harness.await(() -> ShadowToast.showedToast("Downloaded file deleted"), 5000));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertTrue(harness.await(() -> "Ready".equals(rowStatus(list, 1)), 5000));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() {
        String uri = EPISODES + "episode3.mp3?delay=100";
        Podcast_1593100697_3a05d2b5dc_Episode episode = openEpisode(playlist(uri)).get();
        AudioCacheService cache = harness.service(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        // Waiting for the "Downloading" status ensures that the cancel reaches a download in
        // progress.
        boolean started = harness.await(() -> statusLine(episode).startsWith("Downloading "), 10000);
        // The message carries the status line and the cache status, so a failure shows where the
        // download stopped.
        assertTrue(statusLine(episode) + " " + cache.getStatus(uri), started);

        harness.choose(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_cancel_download);

        assertTrue(harness.await(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED, 10000));
        assertEquals("Cancelled", statusLine(episode));
        assertFalse(cache.isDownloaded(uri));
        // No partial file may be left in the podcasts directory.
        assertEquals(0, cachedFiles().length);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void missingAndNonAudioAnswersEndInErrorsWithTheirMessage() {
        // episode9 is not served, so the host answers 404; the html path returns a page rather
        // than audio.
        String missing = EPISODES + "episode9.mp3";
        String page = "http://localhost:" + StubPodcastHost.PORT + "/html/page.mp3";
        ActivityController<Podcast_1593100697_3a05d2b5dc_Episode> controller = openEpisode(playlist(missing, page));
        Podcast_1593100697_3a05d2b5dc_Episode episode = controller.get();
        AudioCacheService cache = harness.service(AudioCacheService.class);
        // Collects the cache service's error broadcasts for the checks below.
        List<Intent> errors = harness.listen("net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.broadcast.ERROR");

        episode.findViewById(R.id.play).performClick();
        assertTrue(harness.await(() -> cache.getStatus(missing) == CacheItem.CacheStatus.ERROR, 10000));
        assertEquals("Error: The server answered 404 Not Found", statusLine(episode));
        // the cache service passes the error on with the episode's uri and the message
        Intent error = errors.get(errors.size() - 1);
        assertEquals(missing, error.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI"));
        assertEquals("The server answered 404 Not Found",
                error.getStringExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE"));

        // newIntent moves the same screen to track 1 without rebuilding it.
        controller.newIntent(new Intent(app, Podcast_1593100697_3a05d2b5dc_Episode.class).putExtra("TRACK_INDEX", 1));
        episode.findViewById(R.id.play).performClick();
        assertTrue(harness.await(() -> cache.getStatus(page) == CacheItem.CacheStatus.ERROR, 10000));
        assertEquals("Error: Not an audio file (text/html)", statusLine(episode));
        // Neither failed answer left a file behind.
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void cacheStateComesBackFromItsFileAfterTheServicesRestart() {
        String uri = EPISODES + "episode1.mp3";
        ActivityController<Podcast_1593100697_3a05d2b5dc_Episode> controller = openEpisode(playlist(uri));
        Podcast_1593100697_3a05d2b5dc_Episode episode = controller.get();
        // the player is 5 s into another list's episode, whose place is not this one's
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player sits 5 s into another list's episode, so the cache must not take that place
        // for this episode.
        busyPlayer(PlaybackTest.episodes("31270", "31270"));
        ((SeekBar) episode.findViewById(R.id.seekbar)).setProgress(42);
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = harness.service(AudioCacheService.class);
        // Waits for audio_cache.dat as well, since after the restart the state can only come from
        // that file.
        assertTrue(harness.await(() -> cache.isDownloaded(uri) && app.getFileStreamPath("audio_cache.dat").exists(), 10000));
        String path = cache.getFilePath(uri);

        // the process ends: its screen, its services and the intents not yet delivered
        controller.pause().stop().destroy();
        // The old service instances go, and clearStartedServices drops their pending start
        // intents, so nothing carries over to the new harness.
        harness.destroyServices();
        shadowOf(app).clearStartedServices();
        // A new harness builds new services, which must reload their state from the saved file.
        harness = new AppHarness();
        openEpisode(playlist(uri));
        AudioCacheService restarted = harness.service(AudioCacheService.class);

        assertTrue(harness.await(() -> restarted.isDownloaded(uri), 5000));
        // The seekbar's 42 comes back, not the busy player's 5000.
        assertEquals(42, restarted.getProgress(uri));
        assertEquals(path, restarted.getFilePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getStatus(uri));
    }

    /**
     * Podcast 31270's episode screen, opened from its launcher list while the player is busy with
     * another list: download and play gets the player to load podcast 31270's saved list and play
     * the episode from its file; delete removes the file.
     */
    @Test
    public void podcast31270DownloadAndPlayLoadsItsListIntoTheBusyPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The launcher list for podcast 31270 loads and saves its own list, which the next line
        // waits for.
        Podcast31270 list = Robolectric.buildActivity(Podcast31270.class).setup().get();
        assertTrue(harness.await(() -> Podcast31270_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED, 10000));
        AudioService player = busyPlayer(playlist(EPISODES + "episode1.mp3"));

        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Podcast31270_Episode episode = Robolectric.buildActivity(Podcast31270_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        harness.deliver();
        // Before the action, the player holds a different list.
        assertFalse(player.getPlaylist().isSame(Podcast31270_PlaylistManager.getCurrentPlaylist()));
        // The URI the saved list holds for the episode at row 1.
        String uri = "http://localhost:8093/podcast/31270/episode2.mp3";
        // Calls the handler directly with the group and id of the screen's download-and-play
        // entry, as the test name has it.
        episode.onContextItemSelected(menuItem(0, 11));

        assertTrue(harness.await(() -> uri.equals(player.getCurrentItem().uri), 10000));
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCachedFile());
        assertTrue(player.getPlaylist().isSame(Podcast31270_PlaylistManager.getCurrentPlaylist()));
        AudioCacheService cache = harness.service(AudioCacheService.class);
        // the download kept no place of the other list's episode
        assertEquals(-1, cache.getProgress(uri));

        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        harness.choose(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
        // the file goes on a worker thread, the cache entry after it on the main thread
        assertTrue(harness.await(() -> !file.exists() && !cache.isDownloaded(uri), 5000));
    }
}
