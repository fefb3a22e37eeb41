/*
 * Fetches a stream server's status page on the AsyncTask background thread and parses its single
 * comma line into a StreamMetadata. The background step records the URL and an error code in
 * fields. onPostExecute then turns a null result into one onError call, then calls onMetadata with
 * the empty value. Reading stops at a fixed number of characters, so a server that sends endless
 * audio cannot stall the task.
 */
package com.melnedex.pbdsmguiyw;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTCAST-style status page: {@code /7.html} on the
 * stream URL's host and port, whose body is one line {@code current,status,peak,max,unique,bitrate,title}
 * (the listener counts, the online flag, the bitrate in kbps and the song now playing), usually
 * wrapped in {@code <html><body>}.
 * <p>
 * When the status cannot be read, the listener first gets {@link ResultListener#onError} with the
 * stream URL it was executed with and one of these codes:
 * <ul>
 * <li>-1: an I/O error: the URL is malformed, the server cannot be reached, or it answers with an
 * HTTP error;</li>
 * <li>-3: the server answered, but the page is not a status line.</li>
 * </ul>
 * The screens remember the URL for these two codes and do not ask it again. Then, as after a
 * success, the listener gets exactly one {@link ResultListener#onMetadata} call, with
 * {@link StreamMetadata#empty()} on failure, so that the dialog still opens.
 */
public class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** Receives the result of a {@link MetadataTask} on the main thread. */
    public interface ResultListener {

        /** @param metadata the stream's status, or {@link StreamMetadata#empty()} when it could not be read */
        void onMetadata(StreamMetadata metadata);

        /**
         * Called before {@link #onMetadata} when the status could not be read.
         *
         * @param url the stream URL the task was executed with
         * @param code -1 for an I/O error, -3 for a page that is not a status line
         */
        void onError(String url, int code);
    }

    /** The most of the page that is read: a status line is short, and a stream would never end. */
    private static final int MAX_PAGE = 8192;

    private final ResultListener listener;
    /** The stream URL and, on failure, the error code; set in the background, read in onPostExecute. */
    private String url;
    /**
     * Stays 0 after a success. It is only read when the background result is null.
     */
    private int errorCode;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Recorded first, so onError can report the URL even when parsing it fails.
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTCAST servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and for every read. A timeout is an IOException and
            // so gives code -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[MAX_PAGE];
                int length = 0;
                int n;
                // Fills the buffer until the stream ends or all 8192 chars are read. For example,
                // a 60-char page ends after one read, and an endless stream is cut at 8192.
                while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += n;
                }
                page = new String(buffer, 0, length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // Strips every tag, then splits into at most 7 parts, so commas in the title stay in it.
        // For example, "<body>12,1,40,100,30,128,Song, Live</body>" gives "Song, Live" as
        // values[6].
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Fewer than seven fields, or a non-number among the first six, falls through to code
            // -3. The title itself is never checked.
            if (values.length == 7) {
                // The raw page, tags included, is passed along with the parsed fields.
                return new StreamMetadata(values[6], page, Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()),
                        Integer.parseInt(values[4].trim()));
            }
        } catch (NumberFormatException e) {
            // Falls through: not a status line.
        }
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A null result always means failure, because the background step returns null only after
        // setting errorCode.
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onMetadata(metadata);
    }
}
