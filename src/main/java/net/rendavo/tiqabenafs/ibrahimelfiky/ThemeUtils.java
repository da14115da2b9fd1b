package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it is not set.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, -1);
        } finally {
            values.recycle();
        }
    }
}
