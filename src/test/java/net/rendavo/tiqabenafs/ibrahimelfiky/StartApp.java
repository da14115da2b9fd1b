/*
 * Builds each activity that the package manager returns for MAIN with the LAUNCHER category. It
 * waits up to 15 s for the activity's list to fill, then prints the action bar title and one line
 * per row. Each row from ListScreenTest.rows is split into three pipe-separated cells: title,
 * status and a playing marker.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (left out of the test run): launches each launcher screen under
 * Robolectric with the stand-in podcast host and prints its toolbar title and episode rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent intent = new Intent(main).setClassName(app, launcher.activityInfo.name);
            Class<? extends Activity> screenClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(screenClass, intent).setup().get();
            // The wait's result is ignored, so a list that never fills prints only its title line.
            harness.await(() -> !ListScreenTest.rows(screen).isEmpty(), 15000);
            System.out.println(screen.getSupportActionBar().getTitle() + "  (" + launcher.activityInfo.name + ")");
            for (String row : ListScreenTest.rows(screen)) {
                // The -1 limit keeps trailing empty cells, so cells[2] exists even when the row is
                // not playing.
                String[] cells = row.split("\\|", -1);
                // An empty status prints as "-". stripTrailing drops the padding left when there
                // is no playing marker.
                System.out.println(String.format("  %-36s status: %-12s %s", cells[0],
                        cells[1].isEmpty() ? "-" : cells[1], cells[2].isEmpty() ? "" : "[playing]").stripTrailing());
            }
        }
    }
}
