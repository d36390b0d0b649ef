package com.melratia.fullsongwalkeraladin;

/**
 * Null-safe helpers for comparing values.
 */
final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
