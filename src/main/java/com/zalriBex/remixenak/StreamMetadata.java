package com.zalriBex.remixenak;

/**
 * What a stream server or a track's file tells about the track: the server's status and listener
 * counts, the bitrate and the title.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Nonzero while the stream's source is connected. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String title = "";

    /** @return The one instance that stands for no metadata. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** @return The title, or "" when there is none. */
    String getTitle() {
        return title != null ? title : "";
    }
}
