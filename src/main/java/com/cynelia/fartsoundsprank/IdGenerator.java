package com.cynelia.fartsoundsprank;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent made with one is a PendingIntent of its own.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
