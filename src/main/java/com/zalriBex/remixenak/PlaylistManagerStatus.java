package com.zalriBex.remixenak;

/**
 * What {@link Audio578620_PlaylistManager} is doing or last did. Stored by name in the manager's
 * preferences and sent by name in its broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
