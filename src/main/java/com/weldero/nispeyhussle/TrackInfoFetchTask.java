package com.weldero.nispeyhussle;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of a stream's server (SHOUTcast style:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * inside the body) into TrackData. The callback always gets a TrackData, TrackData.empty() when
 * the page could not be read or understood.
 */
final class TrackInfoFetchTask extends TrackInfoLoader<String, TrackData> {

    interface Callback {
        void onTrackDataLoaded(TrackData data);

        void onFetchError(String badHtml, int errCode);
    }

    /**
     * Greedy with DOTALL: it spans from the first <body> to the last </body>, across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // The page is one short line; a server answering with its audio stream is not read forever.
    private static final int MAX_CHARS = 16384;

    private final Callback callback;
    // Set in the background when the page is not the 7-field form, reported on the main thread.
    private String badHtml;
    /**
     * Meaningful only while badHtml is set: -1 for a missing body or too few fields, -3 for a
     * non-numeric count.
     */
    private int errCode;

    TrackInfoFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        final String html;
        try {
            final URL stream = new URL(urls[0]);
            html = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException ex) {
            // A network failure is not a format error: badHtml stays null and only empty() is
            // delivered.
            return TrackData.empty();
        }
        final Matcher body = BODY.matcher(html);
        // The song title is last and may itself hold commas, so the split stops at 7 parts.
        final String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(html, -1);
        }
        try {
            return new TrackData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException ex) {
            return fail(html, -3);
        }
    }

    private TrackData fail(String html, int code) {
        badHtml = html;
        errCode = code;
        return TrackData.empty();
    }

    private String fetch(URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers send the status page only to browsers, anyone else gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            final StringBuilder html = new StringBuilder();
            final char[] buffer = new char[1024];
            int n;
            // Stops at end of stream, on cancel, or at the limit; the last read can pass MAX_CHARS
            // by up to 1023 chars.
            while (html.length() < MAX_CHARS && !isCancelled() && (n = reader.read(buffer)) != -1) {
                html.append(buffer, 0, n);
            }
            reader.close();
            return html.toString();
        } finally {
            connection.disconnect();
        }
    }

    // Not called after cancel(), so a closed dialog gets nothing.
    @Override
    protected void onPostExecute(TrackData data) {
        if (badHtml != null) {
            callback.onFetchError(badHtml, errCode);
        }
        // After a format error, onFetchError comes first and is followed by empty() for the same
        // request.
        callback.onTrackDataLoaded(data);
    }
}
