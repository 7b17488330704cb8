// Stand-in for the host platform's id service: ids from one counter above the int range.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong COUNTER = new AtomicLong(3_000_000_000L);

    private ID() {
    }

    public static long genLongId() {
        return COUNTER.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
