package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.os.AsyncTask;

/**
 * A track info fetch. Its callback is called once on the main thread with the result, and not at
 * all once the task is cancelled.
 */
public abstract class PendingTrackTask<P> extends AsyncTask<P, Void, StreamInfo> {
    public interface Callback {
        void onResult(StreamInfo info);
    }

    private final Callback callback;

    protected PendingTrackTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (!isCancelled() && callback != null) callback.onResult(info);
    }
}
