/*
 * Hands out request codes from one atomic counter, so concurrent callers never get the same value;
 * past Integer.MAX_VALUE the counter wraps to negative values.
 */
package com.mivorio.dev452380.app449667;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so that a PendingIntent is never reused with
 * another one's extras.
 */
final class IdGenerator {

    // Seeded from the clock so that codes also differ from those of an earlier run of the process,
    // whose PendingIntents the system may still hold.
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
