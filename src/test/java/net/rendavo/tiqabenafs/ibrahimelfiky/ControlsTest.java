/*
 * Renders the three scrim layout types off screen and checks, pixel by pixel, that the inset
 * foreground covers exactly the window-inset bands over the child and paints nothing when no
 * insets are applied. It then checks that a long now-playing title keeps its marquee running after
 * focus moves away. The draw helper builds each layout from an attribute set and wraps it in a
 * parent of fixed W by H size. It applies the insets before measure and layout, then paints the
 * parent into a bitmap that the test reads back.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Size in pixels of the bitmap, the parent, the scrim and its child; the band edges in the
     * test are derived from it.
     */
    private static final int W = 60;
    private static final int H = 80;

    /** Draws a scrim layout, holding one blue child that fills it, the way its parent draws it. */
    private static Bitmap draw(Activity activity, Class<? extends ViewGroup> type, Insets insets) throws Exception {
        // An opaque red foreground lets band pixels read back as exactly Color.RED, distinct from
        // the blue child.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        // Built through reflection on the two-argument constructor, so each tested type needs a
        // public (Context, AttributeSet) constructor.
        ViewGroup scrim = type.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(activity, attrs);
        View child = new View(activity);
        child.setBackgroundColor(Color.BLUE);
        scrim.addView(child, new ViewGroup.LayoutParams(W, H));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(scrim, new FrameLayout.LayoutParams(W, H));
        // Null insets skip the dispatch entirely, giving the baseline in which no band may appear.
        if (insets != null) {
            // The insets go straight to the scrim before measure and layout, so they are in place
            // when parent.draw runs.
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(insets).build());
        }
        parent.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Drawing the parent rather than the scrim sends the scrim through its parent's
        // child-drawing path.
        parent.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsPaintExactlyTheInsetBandsOverTheirChildren() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Class<? extends ViewGroup> type : java.util.List.of(ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            // Left 3, top 5, right 7 and bottom 11 all differ, so a band painted on the wrong side
            // fails.
            Bitmap bitmap = draw(activity, type, Insets.of(3, 5, 7, 11));
            for (int x = 0; x < W; x++) {
                for (int y = 0; y < H; y++) {
                    // With W 60 and H 80, the red band is columns 0 to 2 and 53 to 59, and rows 0
                    // to 4 and 69 to 79; for example (3,5) must be blue and (53,5) red.
                    boolean band = x < 3 || y < 5 || x >= W - 7 || y >= H - 11;
                    assertEquals(type.getSimpleName() + " at " + x + "," + y,
                            band ? Color.RED : Color.BLUE, bitmap.getPixel(x, y));
                }
            }
            // The same type drawn without insets must be blue everywhere.
            Bitmap plain = draw(activity, type, null);
            for (int x = 0; x < W; x++) {
                for (int y = 0; y < H; y++) {
                    assertEquals(type.getSimpleName() + " without insets", Color.BLUE, plain.getPixel(x, y));
                }
            }
        }
    }

    /** Lets the marquee's start delay pass, then tells whether it scrolls. */
    private static boolean marqueeRunning(TextView view) {
        // Advancing the main looper's clock by two seconds runs the delayed start of the marquee.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Reads the TextView's private marquee by field name; a null field counts as not running.
        Object marquee = ReflectionHelpers.getField(view, "mMarquee");
        return marquee != null && (Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isRunning");
    }

    @Test
    public void nowPlayingTitleKeepsScrollingAfterFocusMoves() {
        new AppHarness();
        Activity list = Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup().get();
        TextView title = list.findViewById(R.id.track_title);
        // In touch mode, requestFocus only succeeds on a view that is focusable in touch mode.
        title.setFocusableInTouchMode(true);
        assertTrue(title.requestFocus());
        // Twenty repeats make the text far wider than one line, so the marquee has something to
        // scroll.
        title.setText("A now-playing title too long for one line. ".repeat(20));
        // Runs the work queued by setText so the text is laid out before visibility is reported.
        shadowOf(Looper.getMainLooper()).idle();
        // Android tells the views of a shown window that they are visible; Robolectric does not.
        title.onVisibilityAggregated(true);
        assertTrue(marqueeRunning(title));

        View play = list.findViewById(R.id.play);
        play.setFocusableInTouchMode(true);
        assertTrue(play.requestFocus());
        // On top of losing view focus to the play button, the title is told its window lost focus;
        // the check below requires the marquee to survive both.
        title.dispatchWindowFocusChanged(false);
        assertTrue(marqueeRunning(title));
    }
}
