package com.zalriBex.remixenak;

/**
 * Receives a radio stream's info once it is gathered; {@code null} when gathering it failed.
 */
interface StreamInfoCallback {
    void onStreamInfo(StreamInfo info);
}
