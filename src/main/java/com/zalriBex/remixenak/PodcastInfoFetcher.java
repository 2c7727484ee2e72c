package com.zalriBex.remixenak;

/**
 * Gathers information about podcast entries.
 */
final class PodcastInfoFetcher {
    private PodcastInfoFetcher() {
    }

    /**
     * Receives the information once it is gathered, or an error message with its code.
     */
    interface Callback {
        void onInfo(PodcastInfo info);

        void onError(String msg, int what);
    }
}
