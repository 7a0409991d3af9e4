/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private static final ThreadLocal<String> TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    /** The trace id of the current thread's request. */
    public static String getCurrentTraceIdString() {
        return TRACE_ID.get();
    }
}
