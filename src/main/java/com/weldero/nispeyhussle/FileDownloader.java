/*
 * Downloads one URL per intent to a file, on the IntentService worker thread, so queued downloads
 * run one after another. CANCEL intents are caught in onStartCommand on the main thread and stored
 * in a static map keyed by URL. The download checks that map before connecting and after each
 * read. Each outcome goes out as a local broadcast whose action is BROADCAST_PREFIX plus a state
 * name such as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and it echoes the request's
 * filename, URI and path extras.
 */
package com.weldero.nispeyhussle;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads one URL to one path per intent, one after another, and reports through broadcasts.
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.weldero.nispeyhussle.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.weldero.nispeyhussle.FileDownloader.broadcast.";
    /**
     * Extra keys are EXTRA plus a name, e.g. EXTRA + "FROM_URI", both in requests and in
     * broadcasts.
     */
    private static final String EXTRA = "com.weldero.nispeyhussle.extra.";
    /** Bytes between two PROGRESS broadcasts. */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Cancel requests: URL to the time of the request. A download of that URL started (TIMESTAMP)
     * no later than that time stops. Static, so a request reaches the download whichever instance
     * received it.
     */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here on the main thread, since the worker thread is busy with the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // With no TIMESTAMP the request time is now, so it stops a download of that URL that
            // has already started but not one queued with a later TIMESTAMP.
            if (uri != null) cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is still queued by super; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        // The finally clears the URL's request even when download throws a runtime exception.
        try {
            download(intent);
        } finally {
            // A cancel request made before the download ended was meant for it.
            cancels.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
    }

    private void download(Intent intent) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final long started = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE an existing file counts as finished: DOWNLOADED is sent and no
        // connection is made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // The file downloaded before is kept.
            send(downloaded(intent));
            return;
        }
        // Checked before connecting, so a download cancelled while queued ends with CANCELLED and
        // no network traffic.
        if (isCancelled(uri, started)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // A status outside 200-299 ends with ERROR, e.g. "HTTP 404 Not Found", and no file is
            // written.
            if (code < 200 || code > 299) {
                send(error(intent, "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            // An error page served as 200 must not be stored as audio.
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // "text/html; charset=UTF-8" becomes "text/html"; the list entries must be lower
                // case to match.
                final String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    send(error(intent, "Unacceptable content type " + mimeType));
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown; clamped to 0, the read ==
            // total test then never fires once bytes are read.
            final long total = Math.max(connection.getContentLength(), 0);
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long read = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Seen after each read of up to 8192 bytes; the chunk just read is not
                    // written.
                    if (isCancelled(uri, started)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // With full 8192-byte reads and total 150000, PROGRESS goes out at 65536,
                    // 131072 and 150000.
                    if (read - reported >= PROGRESS_STEP || read == total) {
                        reported = read;
                        final Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // Removing the partial file keeps a later request without OVERWRITE from taking it
                // as complete.
                file.delete();
                send(reply(intent, "CANCELLED"));
            } else {
                send(downloaded(intent));
            }
        } catch (IOException e) {
            // A partial file is not worth keeping.
            file.delete();
            // The message is the exception's class name and its message.
            send(error(intent, e.toString()));
        } finally {
            // Also runs after the early returns for a bad status or content type.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A request counts only if made at or after the download's start: a cancel at 1000 stops a
     * download started at 1000 or 900, but not one started at 1200.
     */
    private static boolean isCancelled(String uri, long started) {
        final Long requested = cancels.get(uri);
        return requested != null && requested >= started;
    }

    /** A broadcast carrying the extras every answer echoes. */
    private static Intent reply(Intent request, String name) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        // An intent's categories must all appear in a filter for it to match, so receivers'
        // filters need CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        return intent;
    }

    private static Intent downloaded(Intent request) {
        final Intent intent = reply(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Passed through unchanged; null when the request had none.
        final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private static Intent error(Intent request, String message) {
        final Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
