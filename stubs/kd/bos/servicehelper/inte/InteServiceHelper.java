/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class InteServiceHelper {

    /** The enabled languages, each as number ("zh_CN") and name. */
    public static List<Map<String, Object>> getEnabledLang() {
        List<Map<String, Object>> langs = new ArrayList<>();
        for (RequestContext.Lang lang : RequestContext.Lang.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", lang.name());
            item.put("name", lang.getDisplayName());
            langs.add(item);
        }
        return langs;
    }
}
