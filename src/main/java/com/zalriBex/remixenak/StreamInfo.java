package com.zalriBex.remixenak;

/**
 * What is known of a radio stream's current track.
 */
class StreamInfo {
    String artist;
    String album;
    String year;
}
