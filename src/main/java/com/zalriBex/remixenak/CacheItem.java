package com.zalriBex.remixenak;

/**
 * What the audio cache knows of one track, by its URI.
 */
final class CacheItem {

    enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    /** Name of the track's file in the cache directory. */
    String filename = "";
    /** {@code true} while the track's file is in the cache. */
    boolean cached;
    /** {@code true} for a track that is a file on this device rather than a download. */
    boolean isLocal;
    /** Where to resume the track, in milliseconds. */
    int value;

    /** @return The one item that stands for no item. */
    static CacheItem empty() {
        return EMPTY;
    }
}
