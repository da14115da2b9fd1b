package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a toast; the track fields stay unchanged.
 */
final class TrackInfoFailedRunnable implements Runnable { 
    final Podcast_1593100697_3a05d2b5dc activity;

    TrackInfoFailedRunnable(Podcast_1593100697_3a05d2b5dc activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Podcast_1593100697_3a05d2b5dc.DIALOG_TRACK_INFO_WAIT);

        // Unable to get track info; show a toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
