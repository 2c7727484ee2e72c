package com.zalriBex.remixenak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's metadata from its SHOUTcast server's status page, /7.html on the stream's
 * host and port. The page holds one line: current listeners, status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title, which may itself hold commas.
 */
class GetMetadata extends MetadataTask<String> {

    GetMetadata(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // SHOUTcast servers send the stream itself, not the page, unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 16384; ) {
                    page.write(buffer, 0, n);
                }
                return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return The metadata of a status page, or {@code null} if it doesn't hold the status line.
     */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
