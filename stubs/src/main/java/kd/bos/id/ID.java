package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id service: unique longs for this process.
 */
public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 16);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
