/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.ext.hr.ruleengine.utils;

public class RuleUtil {
    private RuleUtil() {
    }

    /** Brings a saved filter to the newest format; there is only one format here, so it is kept as is. */
    public static String getNewestConditionValue(String value) {
        return value;
    }
}
