/*
 * Takes download and cancel requests as service start intents and copies HTTP responses into files
 * on one worker thread, so downloads run one after another in the order they were started. Cancel
 * requests skip the queue and go straight into a concurrent set, which the copy loop checks
 * between reads. Each download's outcome goes out as a broadcast named by its state and carrying
 * the source uri. The service stops itself through stopSelf tasks queued behind the downloads.
 */
package com.melnedex.pbdsmguiyw;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the FROM_URI extra over HTTP into the TO_PATH file, one download at a time on its own
 * worker thread. A plain service rather than an IntentService, so that a CANCEL intent for the uri
 * reaches a download that is running. Reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR; a
 * failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends Service {

    /**
     * A single thread keeps downloads strictly sequential and also orders each stopSelf task after
     * the work queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The uris whose running download is to stop. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A cancel is handled at once on the main thread instead of being queued, so it can reach
        // the set while the worker is still copying.
        if ("com.melnedex.pbdsmguiyw.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI"));
        } else {
            worker.execute(new Runnable() {

                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        // Queued behind the downloads, so the service stops once the last of them has ended.
        worker.execute(new Runnable() {

            @Override
            public void run() {
                // stopSelf(startId) stops the service only if startId is the latest start
                // received, so a request that arrives later keeps the service alive until its own
                // stop task runs.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted, and the intents still queued on
        // the worker are lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but does not interrupt the download already running.
        worker.shutdown();
    }

    /** A reply broadcast of the given name about the uri. */
    private Intent reply(String name, String from) {
        // The action is the fixed prefix plus the state name, for example the prefix followed by
        // DOWNLOADED.
        Intent reply = new Intent("com.melnedex.pbdsmguiyw.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI", from);
        return reply;
    }

    private void download(Intent intent) {
        String from = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.FROM_URI");
        String to = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH");
        // Clears any cancel recorded earlier for this uri. Only a CANCEL that arrives while this
        // download runs will stop it.
        cancelled.remove(from);
        // DOWNLOADING is sent before the existence check, so a refused overwrite is reported as
        // DOWNLOADING followed by ERROR.
        sendBroadcast(reply("DOWNLOADING", from).putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", to));
        File file = new File(to);
        Intent reply;
        // Without the OVERWRITE extra, an existing file is refused. Unlike the failures below,
        // this branch leaves that file in place.
        if (file.exists() && !intent.getBooleanExtra("com.melnedex.pbdsmguiyw.extra.OVERWRITE", false)) {
            reply = reply("ERROR", from).putExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE", "File exists: " + to);
        } else {
            try {
                if (copy(intent, from, file)) {
                    reply = reply("DOWNLOADED", from).putExtra("com.melnedex.pbdsmguiyw.extra.TO_PATH", to)
                            .putExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY",
                                    intent.getBooleanExtra("com.melnedex.pbdsmguiyw.extra.AUTOPLAY", false));
                } else {
                    // Removes the partly written file after a cancel.
                    file.delete();
                    reply = reply("CANCELLED", from);
                }
            } catch (IOException e) {
                // Catches HTTP errors, refused types, network faults and write errors alike. The
                // partial file is deleted, and the exception text becomes the error message.
                file.delete();
                reply = reply("ERROR", from).putExtra("com.melnedex.pbdsmguiyw.extra.ERROR_MESSAGE", e.toString());
            }
        }
        sendBroadcast(reply);
    }

    /**
     * Copies the response into the file. Returns false when the download was cancelled, and throws
     * for a failed request and for a response of an unacceptable type.
     */
    private boolean copy(Intent intent, String from, File file) throws IOException {
        // A malformed uri throws MalformedURLException, which is an IOException, so it ends as an
        // ERROR broadcast.
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra("com.melnedex.pbdsmguiyw.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Anything other than 200, including 206 or 204, is
            // treated as a failure.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            // Drops any parameters and lowercases the type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing type becomes "", which a refused list can also contain.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.melnedex.pbdsmguiyw.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable type " + type + " for " + from);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read and before the write, so at most one buffer of data
                    // follows a cancel. remove consumes the flag, and the streams close before the
                    // caller deletes the file.
                    if (cancelled.remove(from)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } finally {
            // Runs on every path: success, cancel and each thrown failure.
            connection.disconnect();
        }
    }
}
