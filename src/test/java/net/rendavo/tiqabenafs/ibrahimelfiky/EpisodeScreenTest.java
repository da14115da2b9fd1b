/*
 * Runs the same checks on both episode screens, each opened on an episode of its own podcast. The
 * checks cover play, position broadcasts, seek, rewind and stop, jumping to the playing episode,
 * keeping another episode's saved place, following the player on repeat, refusing a download
 * without network, and how the current time blinks. open builds a fresh harness and service, puts
 * an episode list into that screen's playlist manager, and starts the screen with a TRACK_INDEX
 * extra. The play and menu helpers deliver the resulting intents before the asserts. Each test
 * loops over SCREENS and destroys each screen before the next one.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static net.rendavo.tiqabenafs.ibrahimelfiky.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The two episode screens, each opened on one episode of its podcast the way the list screens
 * open them.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Every test repeats its steps for both screens in this order.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Podcast_1593100697_3a05d2b5dc_Episode.class, Podcast31270_Episode.class);

    /**
     * Prefix shared by the service's action and extra names.
     */
    private static final String P = "net.rendavo.tiqabenafs.ibrahimelfiky.";

    private AppHarness harness;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // Every media source reports PlaybackTest.DURATION, giving each track a known end that the
        // repeat test runs past.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PlaybackTest.DURATION, 0));
    }

    private static String podcast(Class<?> screen) {
        // Any screen other than the 31270 one maps to podcast 1593100697.
        return screen == Podcast31270_Episode.class ? "31270" : "1593100697";
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen, int track) {
        // A new harness per call keeps service state from one loop pass out of the next.
        harness = new AppHarness();
        service = harness.service(AudioService.class);
        list = PlaybackTest.episodes(podcast(screen), podcast(screen));
        // The two screens read their lists from different managers, each through its own setter.
        if (screen == Podcast31270_Episode.class) {
            Podcast31270_PlaylistManager.setCurrentPlaylist(list);
        } else {
            Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(list);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("TRACK_INDEX", track);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        harness.deliver();
        return controller;
    }

    private void play(Activity activity) {
        activity.findViewById(R.id.play).performClick();
        harness.deliver();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        harness.deliver();
    }

    @Test
    public void playFollowSeekRewindAndStopInBothScreens() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen, 1);
            Activity activity = controller.get();
            play(activity);
            assertTrue(screen.getSimpleName(), service.isPlaying());
            assertTrue(service.isStreaming());
            // Track index 1 is the episode the URL numbers 2, since URL numbering starts at 1.
            assertEquals(PlaybackTest.url(podcast(screen), 2), service.getCurrentItem().uri);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

            // Listening starts after play, so only the broadcasts sent during the idle below are
            // caught.
            List<Intent> moves = harness.listen(P + "broadcast.POSITION_CHANGED");
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            PlaybackTest.idle(3000);
            String uri = service.getCurrentItem().uri;
            // Three seconds of idle give one broadcast per second, at 1000, 2000 and 3000 ms; the
            // filter on the file extra drops broadcasts for other files.
            assertEquals(Arrays.asList(1000, 2000, 3000), moves.stream().filter(i -> uri.equals(i.getStringExtra(P + "extra.FILE")))
                    .map(i -> i.getIntExtra(P + "extra.SEEK_POSITION", -1)).toList());
            // the screen also polls the position, a frame after the service's broadcast
            assertTrue(Math.abs(seekBar.getProgress() - 3000) < 100);
            // 3000 ms reads as 0:03.
            assertEquals("0:03", text(activity, R.id.time_current));

            // Calls the listener as if the user dragged to 30000 ms, with fromUser true, so the
            // screen seeks the service.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            harness.deliver();
            assertEquals(30000, service.getPosition());
            assertEquals(30000, seekBar.getProgress());
            assertEquals("0:30", text(activity, R.id.time_current));

            // Rewind returns both the service and the time label to zero.
            menu(activity, R.id.rewind);
            assertEquals(0, service.getPosition());
            assertEquals("0:00", text(activity, R.id.time_current));

            menu(activity, R.id.stop);
            assertTrue(service.isStopped());
            // After stop, the play button shows again.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void gotoCurrentTrackShowsTheEpisodeBeingPlayed() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen, 1);
            Activity activity = controller.get();
            menu(activity, R.id.goto_current_track);
            // Before anything plays, the menu entry only shows this toast.
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            play(activity);
            // Moves the screen to episode 1 while the player stays on episode 2, so the menu has
            // somewhere to jump back to.
            controller.newIntent(new Intent(activity, screen).putExtra("TRACK_INDEX", 0));
            assertEquals(StubPodcastHost.episodeTitle(podcast(screen), 1), text(activity, R.id.title_text));
            menu(activity, R.id.goto_current_track);
            assertEquals(StubPodcastHost.episodeTitle(podcast(screen), 2), text(activity, R.id.title_text));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anotherTracksPausedOrStoppedPlayerLeavesThisEpisodesSavedPlaceAndStatus() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen, 0);
            Activity activity = controller.get();
            // Saves 30000 ms for episode 2, the one at TRACK_INDEX 1, before playing episode 1.
            harness.service(AudioCacheService.class).setProgress(PlaybackTest.url(podcast(screen), 2), 30000);
            play(activity);
            // The pause leaves the player on another track than the one the screen shows next.
            activity.findViewById(R.id.pause).performClick();
            harness.deliver();
            controller.newIntent(new Intent(activity, screen).putExtra("TRACK_INDEX", 1));
            // An episode that is not the player's shows an empty status.
            assertEquals(screen.getSimpleName(), "", text(activity, R.id.status_text));
            assertEquals("0:30", text(activity, R.id.time_current));

            activity.startService(new Intent(service.getStopAction(), null, activity, AudioService.class));
            harness.deliver();
            // Stopping the other track must not reset this episode's saved place, nor must
            // reopening the screen.
            assertEquals("0:30", text(activity, R.id.time_current));
            controller.newIntent(new Intent(activity, screen).putExtra("TRACK_INDEX", 1));
            assertEquals("0:30", text(activity, R.id.time_current));
            play(activity);
            // Play resumes within 100 ms of the saved 30000.
            assertTrue(Math.abs(service.getPosition() - 30000) < 100);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void screenFollowsThePlayerWhenRepeatMovesItOn() {
        for (Class<? extends Activity> screen : SCREENS) {
            // Index 2 is the last track: one track length plus 100 ms runs it to its end, and
            // ALL_TRACKS wraps playback to index 0.
            ActivityController<? extends Activity> controller = open(screen, 2);
            Activity activity = controller.get();
            // as the list screen's repeat menu leaves it
            list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            play(activity);
            PlaybackTest.idle(PlaybackTest.DURATION + 100);
            assertEquals(screen.getSimpleName(), 0, service.currentTrackIndex);
            assertEquals(StubPodcastHost.episodeTitle(podcast(screen), 1), text(activity, R.id.title_text));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void downloadPlayModeAsksTheCacheInsteadOfStreaming() {
        Context app = RuntimeEnvironment.getApplication();
        // "DOWNLOAD" is the name of PlayMode.DOWNLOAD, which the screens read as the default play
        // mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // no network, so the cache service's download can only refuse, which the screen reports
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen, 0);
            play(controller.get());
            // With the download refused, the player has nothing to play and stays stopped.
            assertTrue(screen.getSimpleName(), service.isStopped());
            assertEquals(app.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
            // the refused download leaves the cache service out of the foreground
            assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));
            controller.pause().stop().destroy();
        }
    }

    /**
     * The visibilities the current time takes over two seconds of blinker ticks.
     */
    private static java.util.Set<Integer> blinking(Activity activity) {
        // Distinct visibilities seen: a size of 1 means the time stayed steady, 2 means it
        // blinked.
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Four 500 ms steps sample the visibility four times over two seconds.
        for (int tick = 0; tick < 4; tick++) {
            PlaybackTest.idle(500);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void timeBlinksWhilePlayingOnOneScreenAndWhilePausedOnTheOther() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen, 0);
            Activity activity = controller.get();
            // Only the 31270 screen blinks while paused; the other screen blinks while playing.
            boolean blinksWhilePaused = screen == Podcast31270_Episode.class;
            play(activity);
            assertEquals(screen.getSimpleName(), blinksWhilePaused ? 1 : 2, blinking(activity).size());
            activity.findViewById(R.id.pause).performClick();
            harness.deliver();
            assertTrue(service.isPaused());
            // After the pause the expectation flips: a screen that was steady while playing must
            // now blink, and the other must stop blinking.
            assertEquals(screen.getSimpleName(), blinksWhilePaused ? 2 : 1, blinking(activity).size());
            controller.pause().stop().destroy();
        }
    }
}
