package com.zalriBex.remixenak;

/**
 * What is known of a podcast entry: its author as the artist, the podcast's title as the album,
 * and the year it was published.
 */
class PodcastInfo extends StreamInfo {
}
