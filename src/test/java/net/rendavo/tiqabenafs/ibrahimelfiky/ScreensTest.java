/*
 * Checks what the screens share: each activity's toolbar title and the amber accent on an episode
 * screen's play, pause and elapsed-time views. It also checks that Up from an episode screen
 * finishes it and starts its list screen, and that bindings are released on stop. Finally it
 * checks the episode screen's hour-long time format and its progress scaling for sizes beyond int
 * range. Episode screens need a playlist in their podcast's PlaylistManager before they are built,
 * and they take the track from the TRACK_INDEX extra that episodeIntent adds. playlist,
 * toolbarTitle and clickUp are package-visible so other tests reuse them, as PreferencesTest does
 * with clickUp.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static net.rendavo.tiqabenafs.ibrahimelfiky.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The screens' shared frame: toolbar title, Up and the toolbar_theme accent.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * ARGB colour the episode screens must use as their accent. It is compared both as a colour
     * filter and as a text colour.
     */
    private static final int AMBER = 0xFFFFD54F;
    /**
     * Episode URL prefix on the local server; playlist appends 1.mp3 and 2.mp3 to it.
     */
    private static final String EPISODE = "http://localhost:8093/podcast/1593100697/episode";

    /**
     * Builds a two-track playlist whose id and title are both the given string. The four arrays
     * are parallel, with one entry per track.
     */
    static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, id).addTracks(
                new String[]{EPISODE + "1.mp3", EPISODE + "2.mp3"},
                new String[]{"Episode 1", "Episode 2"}, new String[]{"First", "Second"},
                new String[]{"episode", "episode"}).build();
    }

    static String toolbarTitle(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Clicks the toolbar's Up arrow, as a user does. */
    static void clickUp(Activity activity) {
        // The first ImageButton child is the toolbar's navigation button. If there is none, the
        // test fails with "no Up arrow".
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no Up arrow");
    }

    /**
     * Names the component in the app's package rather than passing the class. TRACK_INDEX picks
     * the track from the loaded playlist.
     */
    private static Intent episodeIntent(Class<?> screen, int index) {
        return new Intent().setClassName("net.rendavo.tiqabenafs.ibrahimelfiky", screen.getName())
                .putExtra("TRACK_INDEX", index);
    }

    @Test
    public void eachScreenOpensWithItsOwnTitle() {
        new AppHarness();
        assertEquals("Podcast 1593100697",
                toolbarTitle(Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup().get()));
        assertEquals("Podcast 31270", toolbarTitle(Robolectric.buildActivity(Podcast31270.class).setup().get()));
        // The two podcasts fill their managers through differently named setters, and each episode
        // screen needs its own podcast's manager filled before it is built.
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(playlist("a"));
        // An episode screen shows its podcast's title, not the episode's.
        assertEquals("Podcast 1593100697", toolbarTitle(Robolectric.buildActivity(
                Podcast_1593100697_3a05d2b5dc_Episode.class,
                episodeIntent(Podcast_1593100697_3a05d2b5dc_Episode.class, 0)).setup().get()));
        Podcast31270_PlaylistManager.setCurrentPlaylist(playlist("b"));
        assertEquals("Podcast 31270", toolbarTitle(Robolectric.buildActivity(Podcast31270_Episode.class,
                episodeIntent(Podcast31270_Episode.class, 0)).setup().get()));
        assertEquals("Preferences", toolbarTitle(Robolectric.buildActivity(PodcastPreferences.class).setup().get()));
    }

    @Test
    public void episodeScreensTakeTheToolbarAccentAndGoUpToTheirLists() {
        new AppHarness();
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(playlist("a"));
        Podcast31270_PlaylistManager.setCurrentPlaylist(playlist("b"));
        Class<?>[][] pairs = {
                {Podcast_1593100697_3a05d2b5dc_Episode.class, Podcast_1593100697_3a05d2b5dc.class},
                {Podcast31270_Episode.class, Podcast31270.class}};
        for (Class<?>[] pair : pairs) {
            @SuppressWarnings("unchecked")
            Activity episode = Robolectric.buildActivity((Class<? extends Activity>) pair[0],
                    episodeIntent(pair[0], 0)).setup().get();
            // A freshly built filter is compared by value, so the check is on colour and mode
            // rather than on the same object.
            ColorFilter accent = new PorterDuffColorFilter(AMBER, PorterDuff.Mode.SRC_IN);
            assertEquals(accent, ((ImageView) episode.findViewById(R.id.play)).getColorFilter());
            assertEquals(accent, ((ImageView) episode.findViewById(R.id.pause)).getColorFilter());
            assertEquals(AMBER, ((TextView) episode.findViewById(R.id.time_current)).getCurrentTextColor());

            clickUp(episode);
            assertTrue(episode.isFinishing());
            // The Up intent is recorded, not run. It must name the paired list screen, and the
            // message names the episode screen if no intent was recorded.
            Intent up = shadowOf(episode).getNextStartedActivity();
            assertNotNull(pair[0].getSimpleName(), up);
            assertEquals(pair[1].getName(), up.getComponent().getClassName());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void screenLeftBeforeItsServicesConnectReleasesTheirBindings() {
        new AppHarness();
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(playlist("a"));
        Podcast31270_PlaylistManager.setCurrentPlaylist(playlist("b"));
        // The application shadow lists the service connections that are bound and not yet unbound.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Class<?> screen : new Class<?>[] {Podcast_1593100697_3a05d2b5dc.class,
                Podcast_1593100697_3a05d2b5dc_Episode.class, Podcast31270_Episode.class}) {
            // Only create and start are run. Each screen then holds two bindings, and stop must
            // release both before any connection has been reported.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) screen, episodeIntent(screen, 0)).create().start();
            assertEquals(2, app.getBoundServiceConnections().size());
            controller.stop();
            assertEquals(screen.getSimpleName(), 0, app.getBoundServiceConnections().size());
            controller.destroy();
        }
    }

    @Test
    public void episodeShowsHourLongTimesAndScalesLargeDownloadProgress() {
        new AppHarness();
        Playlist list = playlist("a");
        // 3725 seconds is 1 h 2 min 5 s, which the total time must show as 1:02:05.
        list.getItem(0).duration = 3725;
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(list);
        Activity episode = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc_Episode.class,
                episodeIntent(Podcast_1593100697_3a05d2b5dc_Episode.class, 0)).setup().get();
        assertEquals("1:02:05", text(episode, R.id.time_total));

        // Three gigabytes, half received: more bytes than an int holds.
        LocalBroadcastManager.getInstance(episode).sendBroadcast(
                new Intent("net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS")
                        .putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI", EPISODE + "1.mp3")
                        .putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.PROGRESS_BYTES", 1_500_000_000L)
                        .putExtra("net.rendavo.tiqabenafs.ibrahimelfiky.extra.TOTAL_BYTES", 3_000_000_000L));
        // Idling delivers the local broadcast, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getMax() > 0);
        // Only the ratio is checked: 1,500,000,000 of 3,000,000,000 must show as one half,
        // whatever max the bar was given. Requiring max above 0 rules out an empty or overflowed
        // range.
        assertEquals(0.5, bar.getProgress() / (double) bar.getMax(), 0.001);
    }
}
