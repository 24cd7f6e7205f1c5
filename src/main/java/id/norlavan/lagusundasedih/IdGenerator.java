/*
 * Returns increasing ints from one shared atomic counter, starting at 1, so concurrent callers get
 * distinct codes until the int wraps.
 */
package id.norlavan.lagusundasedih;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents, so that intents differing only in extras
 * don't replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
