/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class MobTableColumn extends Control {
    private String id;
    private String fieldKey;
    private LocaleString caption;
    private int fontSize;
    private final Map<String, Object> customProperties = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    /** Its key, caption and custom properties, as a start command prints them. */
    @Override
    public String toString() {
        return fieldKey + " " + caption + " " + customProperties;
    }
}
