package com.mivorio.dev654108.app649972;

import android.os.AsyncTask;
import android.text.Html;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's metadata from its server: the Shoutcast status line at /7.html
 * ("listeners,status,peak,max,unique,bitrate,song title"), else the Icecast /status-json.xsl entry
 * of the stream's mount. On the main thread the listener gets the Track; after a failure it first
 * gets onError(stream url, code) and then Track.empty().
 */
final class TrackInfoFetcher extends AsyncTask<String, Void, Track> implements TrackInfoTask {

    /** The server answered, but with a status page that cannot be read. */
    static final int ERROR_BAD_RESPONSE = -1;
    /** The server could not be reached; worth trying again later. */
    static final int ERROR_NO_CONNECTION = -2;
    /** The server has neither status page. */
    static final int ERROR_NO_METADATA = -3;

    interface ResultListener {

        void onStreamInfo(Track track);

        void onError(String streamUrl, int code);
    }

    private final ResultListener listener;
    private String streamUrl;
    private int error;

    TrackInfoFetcher(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... urls) {
        // Kept for onError, which runs on the main thread.
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            String page = read(new URL(stream, "/7.html"));
            if (page != null) {
                // The limit 7 keeps commas of the song title in the last field; fewer fields or a
                // non-number end in ERROR_BAD_RESPONSE.
                String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
                return new Track(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
            page = read(new URL(stream, "/status-json.xsl"));
            if (page != null) {
                JSONObject stats = new JSONObject(page).getJSONObject("icestats");
                // "source" is an array with several mounts and a single object with one.
                JSONArray sources = stats.optJSONArray("source");
                JSONObject source = sources != null ? sources.getJSONObject(0) : stats.getJSONObject("source");
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    // Matched by path suffix; with several matches the last wins, with none the
                    // first entry is used.
                    if (sources.getJSONObject(i).optString("listenurl").endsWith(stream.getPath())) {
                        source = sources.getJSONObject(i);
                    }
                }
                int listeners = source.optInt("listeners");
                // Icecast lists only mounts that are on air, and reports no listener limit.
                return new Track(listeners, 1, source.optInt("listener_peak"), 0, listeners,
                        source.optInt("bitrate", source.optInt("audio_bitrate") / 1000), source.optString("title"));
            }
            // Reached only when neither page answered 200 OK.
            error = ERROR_NO_METADATA;
        } catch (IOException e) {
            // A malformed stream URL is also an IOException and lands here.
            error = ERROR_NO_CONNECTION;
        } catch (JSONException | RuntimeException e) {
            error = ERROR_BAD_RESPONSE;
        }
        // null tells onPostExecute that error holds the reason.
        return null;
    }

    /** The page's text, or null when the server does not answer 200 OK. */
    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Ten seconds each; a timeout is an IOException, reported as ERROR_NO_CONNECTION.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast serves /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        if (track == null) {
            listener.onError(streamUrl, error);
        }
        listener.onStreamInfo(track != null ? track : Track.empty());
    }
}
