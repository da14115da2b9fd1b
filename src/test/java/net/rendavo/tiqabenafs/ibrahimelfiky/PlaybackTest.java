package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the list screen of podcast 1593100697, with the list handed over the way its
 * playlist manager does it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final int DURATION = 60000;
    private static final String MANAGER = "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.";
    private static final String BROKEN = "http://localhost:8093/html/page.mp3";

    private final List<DataSource> sources = new ArrayList<>();
    private AppHarness harness;
    private AudioService service;
    private ActivityController<Podcast_1593100697_3a05d2b5dc> controller;

    @Before
    public void setUp() throws Exception {
        forgetEarlierReceivers();
        StubPodcastHost.start();
        // MediaPlayer's part: every source lasts DURATION and prepares at once; BROKEN fails a second in
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        harness = new AppHarness();
        service = harness.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Drops the receivers that screens of earlier tests left registered; on a device each run of
     * the app starts without them.
     */
    static void forgetEarlierReceivers() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String url(String podcast, int n) {
        return "http://localhost:8093/podcast/" + podcast + "/episode" + n + ".mp3";
    }

    /**
     * The three episodes of a podcast on the stand-in host, as its feed lists them.
     */
    static Playlist episodes(String podcast, String name) {
        String[] files = new String[3];
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = url(podcast, i + 1);
            titles[i] = StubPodcastHost.episodeTitle(podcast, i + 1);
        }
        String[] types = {"episode", "episode", "episode"};
        return new Playlist.PlaylistBuilder(null, name).addTracks(files, titles, new String[3], types).build();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts the list screen, lets its own load and expansion finish, then hands it list as its
     * manager does after a load.
     */
    private Podcast_1593100697_3a05d2b5dc openList(Playlist list) {
        controller = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup();
        Podcast_1593100697_3a05d2b5dc activity = controller.get();
        assertTrue(harness.await(() -> {
            PlaylistStatus status = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getStatus(activity);
            return status == PlaylistStatus.SAVED || status == PlaylistStatus.ERROR_SAVING
                    || status == PlaylistStatus.ERROR_EXPANDING;
        }, 10000));
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(list);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(MANAGER + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        harness.deliver();
        return activity;
    }

    private Podcast_1593100697_3a05d2b5dc openList() {
        return openList(episodes("1593100697", "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1"));
    }

    /**
     * The laid-out row; a list refresh from a background task can leave rows detached until the
     * next frame.
     */
    private static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        View row = null;
        for (int frames = 0; row == null && frames < 10; frames++) {
            idle(20);
            row = list.getLayoutManager().findViewByPosition(index);
        }
        return row;
    }

    private static int playingMark(Activity activity, int index) {
        return row(activity, index).findViewById(R.id.episode_playing).getVisibility();
    }

    /**
     * Long-presses row index and picks the context menu entry titled titleId.
     */
    private void chooseFromRow(Activity activity, int index, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) chosen = menu.getItem(i);
        }
        assertNotNull(chosen);
        activity.onContextItemSelected(chosen);
        harness.deliver();
    }

    private void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        harness.deliver();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        harness.deliver();
    }

    private static String trackTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void rowMenuAndButtonsPlayPauseResumeStepAndStop() {
        Podcast_1593100697_3a05d2b5dc activity = openList();
        chooseFromRow(activity, 1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, playingMark(activity, 1));
        assertEquals(View.INVISIBLE, playingMark(activity, 0));
        assertEquals(StubPodcastHost.episodeTitle("1593100697", 2), trackTitle(activity));

        idle(5000);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        assertTrue(paused >= 5000);
        idle(3000);
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // on from where it paused, give or take a frame, not 3 s later nor from the start
        assertTrue(Math.abs(service.getPosition() - paused) < 100);

        click(activity, R.id.next);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        click(activity, R.id.prev);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, playingMark(activity, 1));

        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(View.INVISIBLE, playingMark(activity, 1));
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEndOfATrack() {
        Podcast_1593100697_3a05d2b5dc activity = openList();
        chooseFromRow(activity, 2, R.string.audio_context_menu_stream);
        idle(DURATION + 100);
        assertTrue(service.isStopped());
        assertEquals(2, service.currentTrackIndex);

        menu(activity, R.id.repeat_mode_all);
        chooseFromRow(activity, 2, R.string.audio_context_menu_stream);
        idle(DURATION + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(View.VISIBLE, playingMark(activity, 0));

        menu(activity, R.id.repeat_mode_single);
        idle(DURATION + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);

        // the indicator steps on from the current mode: single -> all
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        idle(DURATION + 100);
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void sourceThatFailsStopsAndShowsTheErrorInTheTitle() {
        Playlist list = episodes("1593100697", "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1");
        list.getItem(1).uri = BROKEN;
        Podcast_1593100697_3a05d2b5dc activity = openList(list);
        chooseFromRow(activity, 1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.error_message, StubPodcastHost.episodeTitle("1593100697", 2)),
                trackTitle(activity));
        assertEquals(View.INVISIBLE, playingMark(activity, 1));
    }

    @Test
    public void downloadedEpisodePlaysFromItsCachedFile() throws IOException {
        File file = Files.createTempFile("episode", ".mp3").toFile();
        file.deleteOnExit();
        String uri = url("1593100697", 2);
        // the cache's part: episode 2 is downloaded to file
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(10, null) {
            @Override
            public boolean isDownloaded(String key) {
                return uri.equals(key);
            }

            @Override
            public String getPath(String key) {
                return uri.equals(key) ? file.getPath() : null;
            }
        });
        Podcast_1593100697_3a05d2b5dc activity = openList();
        chooseFromRow(activity, 1, R.string.audio_context_menu_play);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void playForAListNotHeldLoadsItFirstAndPlaysWhenItArrives() throws Exception {
        Playlist list = episodes("1593100697", "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1");
        // as the cache service fires it after a download-and-play
        Podcast_1593100697_3a05d2b5dc.buildPlayPendingIntent(RuntimeEnvironment.getApplication(), list, 2,
                list.getItem(2).title, RequestCodeGenerator.next()).send();
        assertTrue(harness.await(() -> Podcast_1593100697_3a05d2b5dc_PlaylistManager.getStatus(
                RuntimeEnvironment.getApplication()) != PlaylistStatus.UNKNOWN, 5000));
        assertTrue(service.isStopped());

        // the manager reports the lists it reads from its worker thread
        Thread other = new Thread(() -> AudioService.onPlaylistLoaded(episodes("31270", "other")));
        other.start();
        other.join();
        harness.deliver();
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(list);
        harness.deliver();
        assertTrue(service.isPlaying());
        assertEquals(list, service.getPlaylist());
        assertEquals(2, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, list.state);
    }
}
