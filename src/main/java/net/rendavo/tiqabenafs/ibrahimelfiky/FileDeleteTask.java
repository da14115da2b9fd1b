/*
 * doInBackground deletes each given path on a worker thread, and onPostExecute passes the combined
 * result to the callback.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The right side is evaluated for every path, so later paths are still deleted after a
            // failure; the result is true only if no path is null and every delete succeeds, and
            // stays true when no paths are given.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleted(deleted);
    }
}
