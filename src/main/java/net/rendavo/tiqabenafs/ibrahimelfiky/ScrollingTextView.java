/*
 * TextView that always reports itself focused and ignores focus losses, both for the view and for
 * its window, so focus-driven behavior such as marquee scrolling keeps running even when another
 * view holds focus.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView, so losing focus never stops the text from scrolling.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same for the window: losing window focus is ignored and gaining it is passed on.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
