/*
 * Plays episodes from the list screen of podcast 1593100697 with MediaPlayer run by Robolectric's
 * ShadowMediaPlayer, then checks AudioService and the rows' playing marks. The screen is driven
 * through row context menus, buttons and options menu items. setUp gives every source the same
 * length and makes one URL fail, so playback time moves only when the main looper is idled. Each
 * click or menu step is followed by harness.deliver so the service's reaction is in place before
 * the asserts. Rows are looked up through the layout manager with short idles between tries.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static net.rendavo.tiqabenafs.ibrahimelfiky.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the list screen of podcast 1593100697, with the list handed over the way its
 * playlist manager does it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length in ms of every source; idling DURATION + 100 always carries a track past its end.
     */
    static final int DURATION = 60000;
    /**
     * The single source setUp makes fail; it is matched by equality with each DataSource.
     */
    private static final String BROKEN = "http://localhost:8093/html/page.mp3";

    private AppHarness harness;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaPlayer's part: every source lasts DURATION and prepares at once; BROKEN fails a second in
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Second argument is the preparation delay; 0 lets prepare finish without idling.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // Compared through DataSource.toDataSource so it matches the form MediaPlayer was
            // given.
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                // The error fires 1000 ms into playback, which the failing-source test relies on
                // when it idles exactly 1000 ms.
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        harness = new AppHarness();
        // The service instance the asserts read; the screens opened through the same harness talk
        // to it.
        service = harness.service(AudioService.class);
    }

    static String url(String podcast, int n) {
        // n counts from 1, so url(podcast, 2) ends in episode2.mp3.
        return "http://localhost:8093/podcast/" + podcast + "/episode" + n + ".mp3";
    }

    /**
     * The three episodes of a podcast on the stand-in host, as its feed lists them.
     */
    static Playlist episodes(String podcast, String name) {
        String[] files = new String[3];
        String[] titles = new String[3];
        // Item i holds episode i + 1, so indexes 0, 1, 2 are episodes 1, 2, 3.
        for (int i = 0; i < 3; i++) {
            files[i] = url(podcast, i + 1);
            titles[i] = StubPodcastHost.episodeTitle(podcast, i + 1);
        }
        String[] types = {"episode", "episode", "episode"};
        // Descriptions stay null because new String[3] holds nulls, and the builder gets a null
        // id.
        return new Playlist.PlaylistBuilder(null, name).addTracks(files, titles, new String[3], types).build();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due, which is how
        // playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Podcast_1593100697_3a05d2b5dc openList() {
        // Playlist name the list screen expects; get() returns the opened activity.
        return harness.openList(episodes("1593100697", "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1")).get();
    }

    /**
     * The laid-out row; a list refresh from a background task can leave rows detached until the
     * next frame.
     */
    static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        View row = null;
        // Up to 10 tries of 20 ms, 200 ms in all; if the row never appears null is returned and
        // the caller fails on it.
        for (int frames = 0; row == null && frames < 10; frames++) {
            idle(20);
            row = list.getLayoutManager().findViewByPosition(index);
        }
        return row;
    }

    private static int playingMark(Activity activity, int index) {
        // VISIBLE marks the playing row; the others show INVISIBLE, not GONE.
        return row(activity, index).findViewById(R.id.episode_playing).getVisibility();
    }

    /**
     * Long-presses row index and picks the context menu entry titled titleId.
     */
    private void chooseFromRow(Activity activity, int index, int titleId) {
        harness.choose(activity, row(activity, index), titleId);
    }

    private void click(Activity activity, int id) {
        // performClick is true only when a click listener handled the tap.
        assertTrue(activity.findViewById(id).performClick());
        harness.deliver();
    }

    private void menu(Activity activity, int id) {
        // Goes through the activity's options menu, unlike the toolbar lookups in ListScreenTest.
        shadowOf(activity).clickMenuItem(id);
        harness.deliver();
    }

    @Test
    public void rowMenuAndButtonsPlayPauseResumeStepAndStop() {
        Podcast_1593100697_3a05d2b5dc activity = openList();
        // Streaming row 1 starts the second episode at once, so the service is playing with index
        // 1 and only that row is marked.
        chooseFromRow(activity, 1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, playingMark(activity, 1));
        assertEquals(View.INVISIBLE, playingMark(activity, 0));
        assertEquals(StubPodcastHost.episodeTitle("1593100697", 2), text(activity, R.id.track_title));

        // Five seconds of playback put the position at 5000 ms or more before the pause.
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

        // next and prev move the index by one and keep playing.
        click(activity, R.id.next);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        click(activity, R.id.prev);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(View.VISIBLE, playingMark(activity, 1));

        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        // Stopping resets the position to -1 and clears the row's mark.
        assertEquals(-1, service.getPosition());
        assertEquals(View.INVISIBLE, playingMark(activity, 1));
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEndOfATrack() {
        Podcast_1593100697_3a05d2b5dc activity = openList();
        chooseFromRow(activity, 2, R.string.audio_context_menu_stream);
        // With the starting repeat mode, the end of the last track, index 2, stops playback and
        // leaves the index there.
        idle(DURATION + 100);
        assertTrue(service.isStopped());
        assertEquals(2, service.currentTrackIndex);

        // Repeat-all makes the end of index 2 wrap to 0.
        menu(activity, R.id.repeat_mode_all);
        chooseFromRow(activity, 2, R.string.audio_context_menu_stream);
        idle(DURATION + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(View.VISIBLE, playingMark(activity, 0));

        // Single repeat replays index 0 when it ends.
        menu(activity, R.id.repeat_mode_single);
        idle(DURATION + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);

        // the indicator steps on from the current mode: single -> all
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        idle(DURATION + 100);
        // Back on repeat-all, the end of index 0 moves on to 1.
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void sourceThatFailsStopsAndShowsTheErrorInTheTitle() {
        Playlist list = episodes("1593100697", "Podcast_1593100697_3a05d2b5dc/podcast_playlist_1");
        // Only item 1 points at the failing source, so the error comes 1000 ms after its start.
        list.getItem(1).uri = BROKEN;
        Podcast_1593100697_3a05d2b5dc activity = harness.openList(list).get();
        chooseFromRow(activity, 1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());
        // On error the title shows error_message formatted with the failed episode's title.
        assertEquals(activity.getString(R.string.error_message, StubPodcastHost.episodeTitle("1593100697", 2)),
                text(activity, R.id.track_title));
        assertEquals(View.INVISIBLE, playingMark(activity, 1));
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

        // The requested list starts at track 2 and is handed to the service, which marks it
        // Playing.
        AudioService.onPlaylistLoaded(list);
        harness.deliver();
        assertTrue(service.isPlaying());
        assertEquals(list, service.getPlaylist());
        assertEquals(2, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, list.state);
    }
}
