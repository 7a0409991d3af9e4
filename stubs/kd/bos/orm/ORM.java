/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    public static ORM create() {
        return new ORM();
    }

    /** A new id, unique in this process. */
    public long genLongId(String entityName) {
        return NEXT_ID.incrementAndGet();
    }
}
