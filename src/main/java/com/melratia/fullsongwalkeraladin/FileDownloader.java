/*
 * Requests queue on the single worker thread of IntentService, while cancels are recorded first on
 * the main thread in onStartCommand; cancelTimes is the state the two threads share. A request is
 * checked for a cancel and for an existing target, then fetched over HTTP into a ".part" file
 * beside the target, which is renamed onto the target only when the whole body has arrived. Every
 * step is sent as a local broadcast carrying the request's extras.
 */
package com.melratia.fullsongwalkeraladin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, asking with ACCEPT_HEADER
 * and refusing the content types in UNACCEPTABLE_MIME_TYPES. Each step is broadcast as
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), carrying the request's extras. A CANCEL intent stops the downloads of its uri
 * asked for before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel intents still reach the queue through super.onStartCommand, so onHandleIntent has to
     * skip them.
     */
    private static final String ACTION_CANCEL = "com.melratia.fullsongwalkeraladin.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.melratia.fullsongwalkeraladin.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.melratia.fullsongwalkeraladin.extra.";
    /**
     * Progress is broadcast at most once per 250 ms, plus once when the byte count reaches the
     * total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The latest cancel time of each uri.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, so that it reaches a download that runs on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request made
                // up to now; a later cancel of the same uri replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // An existing target is reported as downloaded without any request unless OVERWRITE is
        // set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }

        // The body is written under another name so the target never holds a partial file; the
        // rename below puts it in place.
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 becomes an IOException, which the catch turns into an
            // ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup, so "Text/HTML; charset=utf-8" is
            // checked as "text/html"; entries in the list must be lowercase to match.
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, getString(R.string.error_unacceptable_type, contentType));
                return;
            }

            broadcast("DOWNLOADING", intent);
            // This is -1 when the length is unknown; bytesRead then never equals it and progress
            // follows the interval alone.
            long totalBytes = connection.getContentLength();
            long bytesRead = 0;
            // Starting at 0 makes the first chunk always broadcast progress.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect after at most one more
                    // read.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || bytesRead == totalBytes) {
                        lastProgressTime = now;
                        // A copy is sent so the progress extras are not added to the request used
                        // for later broadcasts.
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytesRead)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Checked again because the loop may have ended by break, or the cancel may have come
            // after the last read.
            if (isCancelled(intent)) {
                partFile.delete();
                broadcast("CANCELLED", intent);
            } else if (partFile.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any I/O failure, including a failed rename, removes the partial file.
            partFile.delete();
            broadcastError(intent, getString(R.string.error_download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a cancel for the request's uri came after the request was made.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // The comparison is >=, so a cancel stamped with the same time as the request stops it; a
        // request without TIMESTAMP counts as 0 and is stopped by any cancel of its uri.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    /**
     * Broadcasts a step with the extras of request.
     */
    private void broadcast(String step, Intent request) {
        // The broadcast action is BROADCAST_PREFIX plus the step, e.g. ".broadcast.PROGRESS", and
        // the request's extras go along so receivers can tell which download it concerns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + step)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
