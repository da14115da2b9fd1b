/*
 * Drives the preferences flow under Robolectric: the podcast list's menu starts
 * PodcastPreferences, and the first row of its fragment shows the default play mode. Picking the
 * second choice in the dialog that row opens switches the mode from STREAM to DOWNLOAD.
 * summaryShown reads the row's summary, and getDefaultPlayMode must agree with it both before and
 * after the change.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Reads row 0 of the fragment in podcast_pref_content. The title is asserted first so that the
     * summary returned belongs to the play mode row and not to whatever row happens to come first.
     */
    private static String summaryShown(PodcastPreferences screen) {
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        View row = fragment.getListView().getChildAt(0);
        assertEquals("Default play mode", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void listScreenOpensPreferencesWhereChoosingTheOtherModeChangesIt() {
        // Only the constructor of AppHarness is run here; the instance itself is not kept.
        new AppHarness();
        Podcast_1593100697_3a05d2b5dc list = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup().get();
        // clickMenuItem does not run the new activity. Robolectric only records the intent, which
        // is then passed to buildActivity so the preferences screen gets exactly that intent.
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        // Before any choice is made, both the summary and getDefaultPlayMode report STREAM.
        assertEquals("Stream", summaryShown(screen));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        RecyclerView rows = ((PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        rows.getChildAt(0).performClick();
        // Idling the main looper runs the work the click posted, so the choice dialog is showing
        // before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second choice. After idling, the summary must already read DOWNLOAD's
        // label without the screen being reopened.
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download, then play", summaryShown(screen));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Up on the preferences screen must finish it.
        ScreensTest.clickUp(screen);
        assertTrue(screen.isFinishing());
    }
}
