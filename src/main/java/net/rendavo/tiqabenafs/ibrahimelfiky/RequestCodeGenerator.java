package net.rendavo.tiqabenafs.ibrahimelfiky;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call, so PendingIntents that differ
 * only in their extras stay apart.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
