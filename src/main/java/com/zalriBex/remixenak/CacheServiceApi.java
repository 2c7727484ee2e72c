package com.zalriBex.remixenak;

/**
 * What clients of the audio cache service work with.
 */
interface CacheServiceApi {

    /**
     * Told when an item of the active audio cache changes its status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
