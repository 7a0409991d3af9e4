/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
