/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    /** The server's time zone. */
    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    /** The current user's time zone; users here have the server's. */
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
