package com.mivorio.dev528355.app506243;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so that two PendingIntents never match
 * and one never returns the other's extras.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
