package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles and colours of the app's screens, read from its own resources: the top screens are
 * listed in activity_000_classes and each one's title is its label in the manifest.
 */
public final class AppTitles {
    private AppTitles() {
    }

    /**
     * The theme's primary colour.
     */
    public static int getColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorPrimary);
    }

    /**
     * Position of the screen class in activity_000_classes, or -1.
     */
    public static int getIndex(Context context, String activityClassName) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(activityClassName)) return i;
        }
        return -1;
    }

    /**
     * Title of the screen at index, or null for an index outside activity_000_classes.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) return null;
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, classes[index]), 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Title of the screen at index, falling back to the app's name.
     */
    public static String getAppName(Context context, int index) {
        String title = getTitle(context, index);
        return title != null ? title : context.getString(R.string.app_name);
    }
}
