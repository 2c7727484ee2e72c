package com.zalriBex.remixenak;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * @return {@code true} if both are null or {@code a.equals(b)}.
     */
    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
