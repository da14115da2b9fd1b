package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.Intent;

/**
 * Starts one activity when run; handed to {@link AdManager#showInterstitial} to run once the ad
 * is gone.
 */
public class ActivityStarter implements Runnable {
    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
