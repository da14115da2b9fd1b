package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; the track fields stay unchanged.
 */
final class TrackInfoFailedRunnable implements Runnable { 
    final PodcastActivity activity;

    TrackInfoFailedRunnable(PodcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // Unable to get track info; show a toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
