/*
 * Hands out increasing int ids from one counter shared by the whole process, so concurrent callers
 * never get the same value.
 */
package com.ralvitro.ardila;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within one run of the app, so PendingIntents do not replace each
 * other.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * The next id: 1, 2, 3, ...
     */
    public static int next() {
        // The counter starts at 0, so the first call returns 1.
        return lastId.incrementAndGet();
    }
}
