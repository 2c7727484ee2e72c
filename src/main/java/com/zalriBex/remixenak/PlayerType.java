package com.zalriBex.remixenak;

/**
 * How the player gets a track's audio: streamed from its URI.
 */
enum PlayerType {
    STREAM
}
