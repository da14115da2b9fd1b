package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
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
    private static final String MANAGER = "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.";
    private static final int EPISODE = 0, STREAM = 1, SLOW_STREAM = 2, DEAD_STREAM = 3, MISSING_ASSET = 4;

    /**
     * Status pages the stand-in host does not serve: a slow one, an offline one whose song has
     * commas, and two that do not say all seven fields.
     */
    private static final Map<String, String> PAGES = Map.of(
            "/slow/7.html", "12,1,20,100,9,128,Live Song",
            "/commas/7.html", "3,0,5,50,2,64,Song, Part 2",
            "/short/7.html", "12,1,20",
            "/words/7.html", "many,1,20,100,9,128,Song");
    private static HttpServer pages;

    private AppHarness harness;
    private ActivityController<Podcast_1593100697_3a05d2b5dc> controller;
    private Podcast_1593100697_3a05d2b5dc screen;

    private static synchronized String pagesUrl() throws IOException {
        if (pages == null) {
            pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            pages.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/slow/")) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] page = ("<html><body>" + PAGES.get(path) + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
            pages.setExecutor(Executors.newCachedThreadPool());
            pages.start();
        }
        return "http://localhost:" + pages.getAddress().getPort() + "/";
    }

    @Before
    public void setUp() throws Exception {
        StubPodcastHost.start();
        harness = new AppHarness();
        controller = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup();
        screen = controller.get();
        // The screen's own load ends in an expansion; the list below comes after it.
        boolean[] expanded = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded[0] = true;
            }
        };
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);
        assertTrue(harness.await(() -> expanded[0], 10000));
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(receiver);

        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("info", "info")
                .addTracks(new String[]{HOST + "podcast/1593100697/episode1.mp3", HOST + "stream", pagesUrl() + "slow",
                                HOST + "nostream", "missing.mp3"},
                        new String[]{"Episode 1", "Live", "Slow", "Gone", "Bundled"},
                        new String[]{"About episode 1", "On air", "Slowly", "Off air", "In the app"},
                        new String[]{"episode", "stream", "stream", "stream", "asset"})
                .build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(MANAGER + "PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        harness.deliver();
    }

    /**
     * The broadcast manager outlives the test, so the screen stops listening.
     */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    private void selectTrackInfo(int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private Dialog waitDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) dialog).getMessage());
        return dialog;
    }

    private Dialog awaitInfoDialog() {
        assertTrue(harness.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void episodeInfoShowsTitleAndDescriptionWithoutTagRows() {
        selectTrackInfo(EPISODE);
        waitDialog();

        Dialog info = awaitInfoDialog();
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("About episode 1", text(info, R.id.description_text));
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
        String nl = System.getProperty("line.separator");
        assertEquals("Live" + nl + nl + "Live Song", text(info, R.id.title_text));
        String status = "Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 20" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps";
        assertEquals(status, text(info, R.id.shoutcast_text));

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
        PendingTrackTask task = screen.pendingTask;
        waitDialog().cancel();

        assertTrue(harness.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
        harness.deliver();
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void unreadableStatusPageIsNotScrapedAgain() {
        selectTrackInfo(DEAD_STREAM);
        Dialog info = awaitInfoDialog();
        assertEquals("Gone", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(HOST + "nostream", screen.lastBadHtml);
        info.dismiss();

        selectTrackInfo(DEAD_STREAM);
        assertNull(screen.pendingTask);
        assertEquals("Off air", text(awaitInfoDialog(), R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemsOwnDetails() {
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
        controller.saveInstanceState(state);
        state.remove("GettingTrackInfo");
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup(state);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPageNeedsSixNumbersAndItsSongMayHoldCommas() throws IOException {
        assertNull(scrape(pagesUrl() + "short"));
        assertNull(scrape(pagesUrl() + "words"));

        StreamInfo info = scrape(pagesUrl() + "commas/");
        assertEquals("Song, Part 2", info.getSongTitle());
        assertEquals(0, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
    }

    private StreamInfo scrape(String url) {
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
