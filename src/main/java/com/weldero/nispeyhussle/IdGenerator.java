package com.weldero.nispeyhussle;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ for each PendingIntent made in this process. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first id is 1. Ids restart with the process and wrap to negative after
        // Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
