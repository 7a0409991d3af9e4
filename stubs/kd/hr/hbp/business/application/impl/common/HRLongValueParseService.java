/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.application.impl.common;

public class HRLongValueParseService {

    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    /** A number's long value, or the text parsed; null and empty text give 0. */
    public long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
