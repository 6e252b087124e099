/*
 * A process-wide atomic counter gives each call a distinct int, even across threads: the first
 * call returns 1000, the next 1001.
 */
package com.ixlevan.lisbonradios;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one each call, so that PendingIntents that differ
 * only in their extras are not merged.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
