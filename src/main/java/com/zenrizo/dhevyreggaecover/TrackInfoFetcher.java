/*
 * doInBackground reads and parses the page off the main thread, recording an error code in a field
 * when either step fails, and onPostExecute then reports on the main thread. address and errorCode
 * are written in the background and read in onPostExecute, so one instance serves one execution. A
 * failure still ends in onTrackInfo with the shared empty info, right after onError.
 */
package com.zenrizo.dhevyreggaecover;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server, whose body is one
 * line of comma-separated values: current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title. The listener gets the ShoutcastInfo, or an error
 * with the stream's address followed by ShoutcastInfo.empty(), so that the info can still be shown.
 */
public class TrackInfoFetcher extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Listener {
        void onTrackInfo(ShoutcastInfo info);

        void onError(String address, int errorCode);
    }

    /** The status page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The page is no Shoutcast status line. */
    static final int ERROR_NOT_SHOUTCAST = -3;
    /** A status line is short; a server that sends more is streaming, not answering. */
    private static final int MAX_PAGE_CHARS = 16384;

    private final Listener listener;
    private String address;
    private int errorCode;

    public TrackInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        address = params[0];
        String page;
        try {
            page = readStatusPage(address);
        } catch (IOException e) {
            // IOException covers failures to connect or read, and also a malformed address.
            errorCode = ERROR_UNREADABLE;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_NOT_SHOUTCAST;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(address, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackInfo(info);
    }

    private static String readStatusPage(String address) throws IOException {
        URL stream = new URL(address);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        // A Shoutcast server sends its stream instead of the page to a client that is no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the page can exceed it by up to 1023
                // chars before reading stops.
                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            // Runs after the reader closes, and also when reading fails.
            connection.disconnect();
        }
    }

    /** The info in the page's text, or null when the text is no status line. */
    private static ShoutcastInfo parse(String page) {
        // The title may hold commas itself, so the line splits into seven values at most.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        // Html.fromHtml strips the page's markup first. For example, "12,1,40,100,30,128,Song,
        // Part 2" splits into six numbers and the title "Song, Part 2", while a line with fewer
        // than six commas is rejected.
        if (values.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric value among the first six rejects the whole page.
            return null;
        }
    }
}
