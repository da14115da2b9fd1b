/*
 * Drives the two podcast list screens under Robolectric and checks their rows, the toolbar's
 * refresh item and the broadcasts a playlist manager sends while it loads, expands a feed and
 * saves. Each test builds screens through launch or start, which run the activity through setup
 * and then let AppHarness deliver pending work before handing the activity back. Every controller
 * is kept in started, so a test can tear a screen down later. Rows are read back by rows as
 * "title|status|playing" strings, and rows and broadcasts only appear after later work, so waits
 * go through harness.await with a ten-second bound. The event lists come from PlaylistTest.record,
 * which notes the manager's status as each broadcast arrives.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static net.rendavo.tiqabenafs.ibrahimelfiky.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Package prefix taken from PlaylistTest, so full class names can be compared against playlist
     * fields.
     */
    private static final String P = PlaylistTest.P;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order; the first test removes index 0 to pause, stop and destroy its
     * first screen before it launches the next one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private AppHarness harness;

    @Before
    public void setUp() {
        harness = new AppHarness();
    }

    /** Starts a launcher screen from its MAIN/LAUNCHER intent. */
    private <T extends Activity> T launch(Class<T> screen) {
        // Same action and category a launcher uses, with the class set explicitly so the requested
        // screen is the one built.
        return start(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen));
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() creates, starts and resumes the activity and makes it visible, so its views and
        // toolbar menu exist before deliver() runs.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        // Lets work queued during startup run before the caller inspects the screen.
        harness.deliver();
        return controller.get();
    }

    /** Each shown row as "title|status|playing mark". */
    static List<String> rows(Activity screen) {
        // Only children the RecyclerView has attached are read, so the count can lag the adapter
        // until layout runs.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // An empty status and a hidden mark give "Episode 1 of podcast 1593100697||";
            // INVISIBLE and GONE both leave the third field empty.
            rows.add(((TextView) row.findViewById(R.id.episode_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.episode_status)).getText() + "|"
                    + (row.findViewById(R.id.episode_playing).getVisibility() == View.VISIBLE ? "playing" : ""));
        }
        return rows;
    }

    private boolean awaitRows(Activity screen, int count) {
        // Polls until exactly count rows are attached, for at most 10000 ms; a timeout returns
        // false so the caller's assertTrue fails.
        return harness.await(() -> rows(screen).size() == count, 10000);
    }

    private static MenuItem refreshItem(Activity screen) {
        // The refresh item lives in the Toolbar's own menu, so it is looked up there rather than
        // through the activity.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsAndSavesTheFeedNextStartLoadsTheFreshFile() throws IOException {
        // Recording starts before launch, so the first entries are the manager's replies to the
        // screen's first load.
        List<String> events = PlaylistTest.record(harness, PlaylistTest.MANAGERS[0]);
        Podcast_1593100697_3a05d2b5dc first = launch(Podcast_1593100697_3a05d2b5dc.class);
        assertTrue(awaitRows(first, 3));
        assertEquals("Episode 1 of podcast 1593100697||", rows(first).get(0));
        assertEquals("Episode 3 of podcast 1593100697||", rows(first).get(2));
        assertTrue(harness.await(() -> events.contains("PLAYLIST_SAVED SAVED"), 10000));
        // With no saved file the load reports NOT_FOUND first, then the feed is expanded; the
        // spinner must already be collapsed.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", events.get(0));
        assertTrue(events.get(1).startsWith("PLAYLIST_EXPANDED"));
        assertFalse(refreshItem(first).isActionViewExpanded());

        // The next start shows what the file holds, without expanding the feed again.
        events.clear();
        // Destroying the screen is followed by another save; waiting for it makes the edit below
        // land after that write.
        started.remove(0).pause().stop().destroy();
        assertTrue(harness.await(() -> events.contains("PLAYLIST_SAVED SAVED"), 10000));
        Path file = app.getFileStreamPath(PlaylistTest.MANAGERS[0].file()).toPath();
        // Changes one title in the saved file, so the next screen's first row proves the list came
        // from the file and not from a new expansion.
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("Episode 1 of", "Saved episode 1 of").getBytes(StandardCharsets.UTF_8));
        events.clear();
        Podcast_1593100697_3a05d2b5dc next = launch(Podcast_1593100697_3a05d2b5dc.class);
        assertTrue(awaitRows(next, 3));
        assertEquals("Saved episode 1 of podcast 1593100697||", rows(next).get(0));
        assertEquals("PLAYLIST_LOADED FRESH", events.get(0));
        // Passing events.toString() as the message shows the whole event list if the check fails.
        assertFalse(events.toString(), events.toString().contains("EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheItem() {
        List<String> events = PlaylistTest.record(harness, PlaylistTest.MANAGERS[0]);
        Podcast_1593100697_3a05d2b5dc screen = launch(Podcast_1593100697_3a05d2b5dc.class);
        assertTrue(awaitRows(screen, 3));
        MenuItem refresh = refreshItem(screen);
        // the code has no shuffle, so its controls are not shown
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isVisible() || menu.findItem(R.id.shuffle_mode_on).isVisible());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
        events.clear();
        // true means the menu found the refresh item and acted on it; its action view expands at
        // once as a ProgressBar and collapses when expansion ends.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(harness.await(() -> !refresh.isActionViewExpanded(), 10000));
        // events was cleared just before the tap, so the first entry must come from the new
        // expansion.
        assertTrue(events.get(0).startsWith("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aFeedTheHostDoesNotHaveEndsInErrorExpandingAndStopsTheSpinner() {
        // Uses the feed path that PlaylistTest shows failing a build, so every expansion on this
        // screen ends in ERROR_EXPANDING.
        StubPodcastHost.feedPath = "/podcast/0/feed.xml";
        List<String> events = PlaylistTest.record(harness, PlaylistTest.MANAGERS[0]);
        Podcast_1593100697_3a05d2b5dc screen = launch(Podcast_1593100697_3a05d2b5dc.class);
        assertTrue(harness.await(() -> events.contains("ERROR ERROR_EXPANDING"), 10000));
        MenuItem refresh = refreshItem(screen);
        // After the failure the spinner is collapsed; a second refresh expands it, fails the same
        // way, collapses it again and still leaves no rows.
        assertFalse(refresh.isActionViewExpanded());
        events.clear();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(harness.await(() -> events.contains("ERROR ERROR_EXPANDING") && !refresh.isActionViewExpanded(), 10000));
        assertEquals(0, rows(screen).size());
    }

    @Test
    public void rowTapOpensTheEpisodeScreenOnThatEpisode() {
        Podcast_1593100697_3a05d2b5dc screen = launch(Podcast_1593100697_3a05d2b5dc.class);
        assertTrue(awaitRows(screen, 3));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Tapping the second attached row sends its position, 1, as TRACK_INDEX; starting the
        // episode screen with that intent shows the second episode.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1593100697_3a05d2b5dc_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Activity episode = start(Podcast_1593100697_3a05d2b5dc_Episode.class, intent);
        assertEquals("Episode 2 of podcast 1593100697", text(episode, R.id.title_text));
    }

    @Test
    public void podcast31270ShowsItsOwnFeedAndATapOpensItsEpisode() {
        // Limited to this package, so the count of two covers both podcast screens as launchers.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(2, app.getPackageManager().queryIntentActivities(main, 0).size());

        Podcast31270 screen = launch(Podcast31270.class);
        assertEquals("Podcast 31270", screen.getSupportActionBar().getTitle().toString());
        assertTrue(awaitRows(screen, 3));
        assertEquals("Episode 3 of podcast 31270||", rows(screen).get(2));
        // The file is named after this screen, so its appearance shows this screen's list was
        // saved as well.
        assertTrue(harness.await(() -> app.getFileStreamPath("Podcast31270_playlist.json").exists(), 10000));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast31270_Episode.class.getName(), intent.getComponent().getClassName());
        // After the tap the manager's current playlist names the episode screen by its full class
        // name.
        Playlist playlist = Podcast31270_PlaylistManager.getCurrentPlaylist();
        assertEquals(P + "Podcast31270_Episode", playlist.activityClassName);
        Activity episode = start(Podcast31270_Episode.class, intent);
        assertEquals("Episode 3 of podcast 31270", text(episode, R.id.title_text));
        // Tapped index 2 of three items shows as "3 of 3", counting from 1.
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("About episode 3 of podcast 31270", text(episode, R.id.description_text));
        // Only checked to be non-empty; its format is not pinned here.
        assertFalse(text(episode, R.id.date_text).isEmpty());
    }
}
