/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo: its value, display name and image. */
public class ValueMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
