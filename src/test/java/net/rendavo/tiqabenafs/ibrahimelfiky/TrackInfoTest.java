/*
 * Tests the track info action on the Podcast_1593100697_3a05d2b5dc list screen. A context item in
 * group 6 shows the wait dialog, keeps the fetch in screen.pendingTask and ends in an info dialog
 * whose fields depend on the track type. setUp opens the list with five tracks, one per case,
 * indexed by the int constants. awaitInfoDialog polls until the newest dialog has a title_text
 * view, and text returns null for hidden views so absent fields can be asserted. The last test
 * runs StreamScraperTask directly against the server's status pages.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info (L6): context group 6 on the list screen, the wait dialog, the fetch by item type and
 * the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String HOST = "http://localhost:8093/";
    /**
     * Positions of the five tracks built in setUp, in the order of the arrays there.
     */
    private static final int EPISODE = 0, STREAM = 1, SLOW_STREAM = 2, DEAD_STREAM = 3, MISSING_ASSET = 4;

    private AppHarness harness;
    private ActivityController<Podcast_1593100697_3a05d2b5dc> controller;
    private Podcast_1593100697_3a05d2b5dc screen;

    @Before
    public void setUp() {
        harness = new AppHarness();
        // All URLs but the asset go to the local server. stream and stream/slow have status pages
        // and nothing is served under nostream. missing.mp3 is an asset name the app does not
        // have.
        controller = harness.openList(new Playlist.PlaylistBuilder("info", "info")
                .addTracks(new String[]{HOST + "podcast/1593100697/episode1.mp3", HOST + "stream", HOST + "stream/slow",
                                HOST + "nostream", "missing.mp3"},
                        new String[]{"Episode 1", "Live", "Slow", "Gone", "Bundled"},
                        new String[]{"About episode 1", "On air", "Slowly", "Off air", "In the app"},
                        new String[]{"episode", "stream", "stream", "stream", "asset"})
                .build());
        screen = controller.get();
    }

    private void selectTrackInfo(int index) {
        // The item id carries the track index and group 6 selects track info, as the list's
        // context menu would deliver it.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private Dialog waitDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // Called right after selection, so the wait dialog must already be showing before the
        // fetch ends.
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) dialog).getMessage());
        return dialog;
    }

    private Dialog awaitInfoDialog() {
        // Polls up to 5000 ms. title_text tells the info dialog apart from the wait dialog, which
        // has no such view.
        assertTrue(harness.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as absent: null means the field is not shown, whatever text the
        // view still holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void episodeInfoShowsTitleAndDescriptionWithoutTagRows() {
        selectTrackInfo(EPISODE);
        waitDialog();

        Dialog info = awaitInfoDialog();
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("About episode 1", text(info, R.id.description_text));
        // An episode has no tags or stream status, so every one of these views stays GONE.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void streamInfoShowsStatusPageAndSurvivesRecreation() {
        selectTrackInfo(STREAM);
        waitDialog();

        Dialog info = awaitInfoDialog();
        // The dialog joins lines with the platform separator, so the expectations use it too.
        String nl = System.getProperty("line.separator");
        // The title is the item's title, a blank line, then the song, which is the seventh field
        // of the status page.
        assertEquals("Live" + nl + nl + "Live Song", text(info, R.id.title_text));
        // From the page 12,1,20,100,9,128: 12 current and 9 unique listeners, status 1 shown as
        // Online, peak 20, max 100 and 128 kbps.
        String status = "Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 20" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps";
        assertEquals(status, text(info, R.id.shoutcast_text));

        // recreate destroys and rebuilds the activity. The info dialog must come back as a new
        // dialog with the same fields, description included.
        controller.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Live" + nl + nl + "Live Song", text(restored, R.id.title_text));
        assertEquals(status, text(restored, R.id.shoutcast_text));
        assertEquals("On air", text(restored, R.id.description_text));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() {
        selectTrackInfo(SLOW_STREAM);
        // The task is kept here so its state can still be checked after the dialog is cancelled.
        PendingTrackTask task = screen.pendingTask;
        waitDialog().cancel();

        // The slow page answers after 500 ms. Once the task has finished and deliver has run, the
        // newest dialog must still be the hidden wait dialog, so no info dialog was shown.
        assertTrue(harness.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
        harness.deliver();
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadableStatusPageIsNotScrapedAgain() {
        selectTrackInfo(DEAD_STREAM);
        Dialog info = awaitInfoDialog();
        assertEquals("Gone", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The failed URL is remembered. Selecting the same track again must start no fetch,
        // leaving pendingTask null, and go straight to the item's own details.
        assertEquals(HOST + "nostream", screen.lastBadStreamUrl);
        info.dismiss();

        selectTrackInfo(DEAD_STREAM);
        assertNull(screen.pendingTask);
        assertEquals("Off air", text(awaitInfoDialog(), R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemsOwnDetails() {
        // An asset that cannot be opened falls back to the title and description given in the
        // playlist.
        selectTrackInfo(MISSING_ASSET);
        Dialog info = awaitInfoDialog();
        assertEquals("Bundled", text(info, R.id.title_text));
        assertEquals("In the app", text(info, R.id.description_text));
    }

    @Test
    public void waitDialogRestoredWithoutItsItemClosesWithAToast() {
        selectTrackInfo(SLOW_STREAM);
        waitDialog();
        // As saved when the result had arrived but was not yet shown.
        Bundle state = new Bundle();
        // Without GettingTrackInfo the restored wait dialog has no item to fetch for. The new
        // screen must close it and show unable_to_get_track_info as a toast.
        controller.saveInstanceState(state);
        state.remove("GettingTrackInfo");
        controller.pause().stop().destroy();

        // setup(state) passes the bundle as saved instance state. Idling runs what the restore
        // posted, so the toast is already shown.
        controller = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup(state);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPageNeedsSixNumbersAndItsSongMayHoldCommas() {
        // short holds only three numbers and words starts with "many", so neither page parses and
        // the callback gets null.
        assertNull(scrape(HOST + "stream/short"));
        assertNull(scrape(HOST + "stream/words"));

        // From 3,0,5,50,2,64,Song, Part 2, everything after the sixth comma is the song, so its
        // own comma is kept.
        StreamInfo info = scrape(HOST + "stream/commas/");
        assertEquals("Song, Part 2", info.getSongTitle());
        assertEquals(0, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
    }

    private StreamInfo scrape(String url) {
        // Single-element arrays let the lambda store its results. The await waits for the first
        // callback, and the count must be exactly 1 so a second call would fail.
        StreamInfo[] result = new StreamInfo[1];
        int[] calls = {0};
        new StreamScraperTask(info -> {
            result[0] = info;
            calls[0]++;
        }).execute(url);
        assertTrue(harness.await(() -> calls[0] > 0, 5000));
        assertEquals(1, calls[0]);
        return result[0];
    }
}
