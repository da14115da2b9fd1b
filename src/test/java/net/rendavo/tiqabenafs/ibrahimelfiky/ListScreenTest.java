package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @Test
    public void launcherScreenShowsItsTitle() {
        AppHarness harness = new AppHarness();
        Podcast_1593100697_3a05d2b5dc activity = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup().get();
        harness.deliver();
        assertEquals("Podcast 1593100697", activity.getSupportActionBar().getTitle().toString());
    }
}
