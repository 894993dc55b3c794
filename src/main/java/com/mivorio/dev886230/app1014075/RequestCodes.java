package com.mivorio.dev886230.app1014075;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so that equal intents do not share one.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so concurrent callers never get the same code; codes restart at 1 in each
        // process.
        return lastCode.incrementAndGet();
    }
}
