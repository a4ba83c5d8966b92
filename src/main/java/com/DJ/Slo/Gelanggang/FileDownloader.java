/*
 * Runs downloads asked for by start intents on one worker thread, in the order they arrive, and
 * reports each step as a local broadcast that repeats the request's extras. onStartCommand runs on
 * the main thread and records a uri in pending before queuing it. A CANCEL that comes early
 * therefore lands in cancelled, which the worker checks before connecting and after every read.
 * The tasks count is lowered by a post back from the worker, so the service stops itself once the
 * last queued download ends.
 */
package com.DJ.Slo.Gelanggang;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and
 * answers with local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR, each carrying the extras of the request. The CANCEL action is handled at
 * once on the main thread: the download of its FROM_URI stops at its next read, or before it
 * starts.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.DJ.Slo.Gelanggang.extra.";
    private static final String BROADCAST = "com.DJ.Slo.Gelanggang.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * With a single thread, downloads never overlap, and later requests wait in its queue.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both sets are keyed by FROM_URI and are written from the main thread and read by the worker,
     * hence the synchronized wrappers.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Counts queued or running downloads; it is touched only on the main thread, so it needs no
     * lock.
     */
    private int tasks;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.DJ.Slo.Gelanggang.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (pending.contains(fromUri)) {
                cancelled.add(fromUri);
            } else {
                // Nothing here downloads it: the caller hears at once that it is stopped.
                send(reply("CANCELLED", intent));
                if (tasks == 0) stopSelf();
            }
            return START_NOT_STICKY;
        }
        // The uri is marked pending before it is queued, so a CANCEL that comes while the download
        // still waits is recorded and honoured when the download starts.
        pending.add(fromUri);
        tasks++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, fromUri);
                // Clearing both sets lets a later request for the same uri run instead of being
                // cancelled by an old mark.
                pending.remove(fromUri);
                cancelled.remove(fromUri);
                // The count is changed on the main thread, where onStartCommand also changes it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--tasks == 0) stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads still run after shutdown, but each now sees its uri as cancelled and
        // only replies CANCELLED; a running one stops at its next read.
        cancelled.addAll(pending);
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // This is checked first, so a cancelled request answers CANCELLED even when its extras are
        // missing or the file exists.
        if (cancelled.contains(fromUri)) {
            send(reply("CANCELLED", request));
            return;
        }
        if (fromUri == null || toPath == null) {
            error(request, "No uri or path to download");
            return;
        }
        File file = new File(toPath);
        // Unless OVERWRITE is true, an existing file is left as it is and the request fails.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            error(request, "File exists: " + toPath);
            return;
        }
        send(reply("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, e.g. "Audio/MPEG; charset=UTF-8" gives
            // "audio/mpeg", which is then matched against the refused list.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Not audio (" + mimeType + "): " + fromUri);
            }
            // This is -1 when the server sends no length, and receivers get that value as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always report progress; after that there is at
            // most one PROGRESS every 500 ms.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The chunk just read is not written, and the partial file is deleted below.
                    if (cancelled.contains(fromUri)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that comes during the final read still counts, so even a finished file is
            // deleted.
            if (cancelled.contains(fromUri)) {
                file.delete();
                send(reply("CANCELLED", request));
            } else {
                send(reply("DOWNLOADED", request));
            }
        } catch (IOException e) {
            // Any partial file is removed, so a failed download leaves no truncated file behind.
            file.delete();
            error(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast of the given kind that carries the request's extras. */
    private Intent reply(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Repeating all the request's extras lets receivers tell downloads apart by FROM_URI or
        // TO_PATH.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }

    private void error(Intent request, String message) {
        send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
