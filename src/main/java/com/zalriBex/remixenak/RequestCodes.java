package com.zalriBex.remixenak;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a different one on each call, so that pending
 * intents whose intents differ only in their extras don't replace each other.
 */
final class RequestCodes {
    // Codes start above the activity's own permission and settings request codes.
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet() & 0xFFFF;
    }
}
