/*
 * Runs download requests one at a time on the IntentService worker thread and turns each outcome
 * into a local broadcast. A CANCEL intent is recorded in cancelTimes from onStartCommand on the
 * main thread. The worker checks that record before it starts and after every read, so a cancel
 * can stop a download already running. A request goes through the cancel check, the existing-file
 * check, the HTTP status and content-type checks, then copies into the .part file with throttled
 * PROGRESS. It ends with a rename, or with cleanup and CANCELLED or ERROR.
 */
package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. The data goes to a
 * ".part" file first, so TO_PATH only ever holds a whole file. Each step is sent as a local
 * broadcast that echoes the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.cynelia.fartsoundsprank.extra.";
    private static final String BROADCAST = "com.cynelia.fartsoundsprank.FileDownloader.broadcast.";
    /**
     * A CANCEL intent carries FROM_URI and, optionally, TIMESTAMP.
     */
    private static final String ACTION_CANCEL = "com.cynelia.fartsoundsprank.FileDownloader.action.CANCEL";

    /**
     * Time of the last CANCEL by URI. A request for that URI made before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // CANCEL is noted at once, as the worker thread may be busy with the download it cancels
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel is seen even
        // while the worker is busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");

            if (uri != null) {
                // Without TIMESTAMP the cancel time is now, which cancels every request for the
                // URI made up to this moment.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }

        // CANCEL intents are still queued; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(intent)) {
            send("CANCELLED", intent);
            return;
        }

        // An existing target counts as downloaded without any network access unless OVERWRITE is
        // set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send("DOWNLOADED", intent);
            return;
        }

        // The .part file sits beside the target, so a successful download ends with a rename
        // within the same folder.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            // Integer division keeps only the hundreds digit: 200 and 206 pass, 304 and 404 give
            // ERROR.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            // Parameters and case are stripped, so "Audio/MPEG; charset=x" is tested as
            // "audio/mpeg"; entries in the list must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // DOWNLOADING goes out only after the status and type checks pass.
            send("DOWNLOADING", intent);

            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 makes the first chunk send a PROGRESS broadcast at once.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // The check comes after a read and before the write, so the chunk just read is
                    // dropped when a cancel arrives.
                    if (isCancelled(intent)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    received += count;

                    // At most four PROGRESS broadcasts a second
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();

                        Intent progress = echo("PROGRESS", intent);

                        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // Checked again because the loop ends the same way on a cancel as at end of stream.
            if (isCancelled(intent)) {
                partFile.delete();
                send("CANCELLED", intent);
            } else if (partFile.renameTo(file)) {
                send("DOWNLOADED", intent);
            } else {
                partFile.delete();
                sendError(intent, "Unable to write " + file);
            }
        } catch (IOException e) {
            // Covers failures from connecting, getResponseCode, reading and writing; the partial
            // file is removed in each case.
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            // Runs on the early returns for a bad status or type as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));

        // A request with TIMESTAMP 1000 is cancelled by a cancel at 1500, while a later request
        // with TIMESTAMP 2000 proceeds; a request with no TIMESTAMP counts as 0, so any cancel
        // recorded for its URI stops it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    // A broadcast with the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
    private Intent echo(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // AUTOPLAY_INTENT is copied only when the request has it, so listeners can test for it
        // with hasExtra.
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }

        return broadcast;
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(echo(name, request));
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = echo("ERROR", request);

        // The message is the HTTP status line, the content-type text, a write failure or the
        // exception's toString.
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
