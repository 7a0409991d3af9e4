/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /** The text itself (no translations here), formatted with the arguments when there are any. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
