/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Text per language, keyed by language name ("zh_CN", "en_US"). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> values) {
        super(values);
    }

    /** The text in the current language, else in zh_CN, else any text held. */
    @Override
    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().name());
        if (value == null) {
            value = get(RequestContext.Lang.zh_CN.name());
        }
        return value != null ? value : values().stream().filter(v -> v != null).findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
