package com.mivorio.dev886230.app1014075;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's metadata from the SHOUTCAST status page, /7.html on the stream's host and
 * port. Its body is {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle}, wrapped in HTML; a page that is missing or not in that form
 * gives no metadata.
 */
final class MetadataFetchTask extends TrackInfoTask<String> {
    MetadataFetchTask(TrackInfoApi api) {
        super(api);
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's scheme, host and port but replaces its path. A port of -1, when
            // the URL has none, means the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTCAST servers answer this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 15 seconds, so a silent server cannot hold the task for long.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any other status leaves shoutcastMetadata unassigned here.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    shoutcastMetadata = parse(read(connection.getInputStream()));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failure only gives no metadata; the task still completes.
            e.printStackTrace();
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The song title is the last field and may itself hold commas. */
    @SuppressWarnings("deprecation")
    private static ShoutcastMetadata parse(String html) {
        // fromHtml strips the tags. The limit of 7 keeps commas in the title, so
        // "3,1,10,100,5,128,Song, Live" gives "Song, Live" as the seventh field.
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric field among the first six rejects the whole page.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
