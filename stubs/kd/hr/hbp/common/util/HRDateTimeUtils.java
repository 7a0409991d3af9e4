/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HRDateTimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String[] PARSE_PATTERNS = {DEFAULT_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public static Date curDate() {
        return new Date();
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return parseDate(text, pattern, TimeZone.getDefault());
    }

    public static Date parseDate(String text, String pattern, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        format.setTimeZone(timeZone);
        return format.parse(text);
    }

    /** Parses date-time, date-time without seconds or date text, in that order. */
    public static Date parseDate(String text, TimeZone timeZone) throws ParseException {
        for (String pattern : PARSE_PATTERNS) {
            try {
                return parseDate(text, pattern, timeZone);
            } catch (ParseException e) {
                // the next pattern
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }
}
