/*
 * Codes start at 1 and rise by one per call; synchronized keeps two threads from ever receiving
 * the same code.
 */
package com.zenrizo.dhevyreggaecover;

/**
 * Hands out request codes that differ from each other, so that no two PendingIntents that the
 * app makes replace one another.
 */
public final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
