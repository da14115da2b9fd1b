/*
 * onStartCommand, on the main thread, registers one Download per source uri in a concurrent map
 * and queues it on the single worker. A cancel request or onDestroy only sets that Download's
 * volatile flag, which the worker reads before connecting and before each read. However a Download
 * ends, its run removes the map entry and calls stopSelf with its own startId.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a local path over HTTP, one download at a time on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry
 * the request's extras back. The file is written beside its path first and moved there only when
 * complete, so a cancelled or failed download leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * A request with this action and the same FROM_URI extra marks the matching queued or running
     * download as cancelled.
     */
    private static final String ACTION_CANCEL = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.action.CANCEL";
    private static final String DOWNLOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.PROGRESS";
    private static final String CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.ERROR_MESSAGE";
    /**
     * Least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NS = 200_000_000L;

    /**
     * One thread, so downloads run one at a time in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Downloads queued or running, by source uri.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (from != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = downloads.get(from);
                // A cancel for an unknown uri does nothing; a queued download replies CANCELLED
                // without connecting, and a running one stops after its current read returns.
                if (download != null) download.cancelled = true;
            } else if (!downloads.containsKey(from)) {
                Download download = new Download(intent, startId);
                // Registered before it is queued, so a cancel that arrives at once still finds it.
                downloads.put(from, download);
                worker.execute(download);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            // Shutdown does not interrupt the worker, so queued downloads still run, see the flag
            // and reply CANCELLED.
            download.cancelled = true;
        }
        worker.shutdown();
        super.onDestroy();
    }

    private final class Download implements Runnable {
        private final Intent request;
        private final int startId;
        /**
         * Written on the main thread and read on the worker, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
        }

        @Override
        public void run() {
            String from = request.getStringExtra(EXTRA_FROM_URI);
            try {
                if (cancelled) {
                    send(reply(CANCELLED));
                } else {
                    download(from, new File(request.getStringExtra(EXTRA_TO_PATH)));
                }
            } finally {
                // Removing the entry lets a later request for the same uri be accepted again.
                downloads.remove(from);
                stopSelf(startId);
            }
        }

        private void download(String from, File target) {
            // the file at the path is left alone unless the request allows replacing it
            if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
                // Replies ERROR without any DOWNLOADING broadcast first.
                sendError(getString(R.string.error_unable_to_start_download));
                return;
            }
            send(reply(DOWNLOADING));
            // For the target "/c/a.mp3" the bytes go to "/c/a.mp3.part".
            File part = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any non-2xx final status ends the download with ERROR, and nothing has been
                // written yet.
                if (code < 200 || code > 299) {
                    String message = connection.getResponseMessage();
                    sendError(getString(R.string.error_http_status, code, message == null ? "" : message));
                    return;
                }
                String type = connection.getContentType();
                // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header becomes "", so
                // listing "" rejects untyped responses.
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(type)) {
                    sendError(getString(R.string.error_unacceptable_type, type));
                    return;
                }
                // An unknown length (-1) becomes 0, which receivers see as total and which turns
                // off the short-body check below.
                long total = Math.max(0, connection.getContentLengthLong());
                long done = 0;
                File dir = target.getParentFile();
                // If the directory cannot be made, opening the part file throws an IOException and
                // the catch reports it.
                if (dir != null) dir.mkdirs();
                // Both streams are closed before the part file is renamed or deleted.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    sendProgress(0, total);
                    long lastSent = System.nanoTime();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Checked before every read, so a cancel stops the copy after at most one more
                    // buffer.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Throttles the broadcasts: with a read every 10 ms, about every twentieth
                        // read sends PROGRESS.
                        if (System.nanoTime() - lastSent >= PROGRESS_INTERVAL_NS) {
                            sendProgress(done, total);
                            lastSent = System.nanoTime();
                        }
                    }
                }
                if (cancelled) {
                    part.delete();
                    send(reply(CANCELLED));
                    return;
                }
                // a body shorter than the length announced is a broken download
                if (total > 0 && done < total) {
                    // For example, 600 of 1000 announced bytes: the catch below deletes the part
                    // file and replies ERROR.
                    throw new IOException("Unexpected end of stream after " + done + " of " + total + " bytes");
                }
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to move " + part + " to " + target);
                }
                // Sent again because the throttle may have skipped the last bytes; done then
                // equals total when the length was known.
                sendProgress(done, total);
                send(reply(DOWNLOADED));
            } catch (IOException e) {
                part.delete();
                // Some IOExceptions carry no message, so the exception's own text is used instead.
                sendError(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Runs on every path, the early returns included.
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * A broadcast with the given action carrying every extra of the request.
         */
        private Intent reply(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carrying FROM_URI and the other request extras lets receivers match each reply to
            // its request.
            intent.putExtras(request);
            return intent;
        }

        private void sendProgress(long done, long total) {
            Intent intent = reply(PROGRESS);
            // Both are long extras, and a total of 0 means the length is unknown.
            intent.putExtra(EXTRA_PROGRESS_BYTES, done);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
            send(intent);
        }

        private void sendError(String message) {
            Intent intent = reply(ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            send(intent);
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
