package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad. Banners leave their
 * layout empty and an interstitial runs its follow-up at once.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) layout.removeAllViews();
    }

    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    public static void refresh() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
