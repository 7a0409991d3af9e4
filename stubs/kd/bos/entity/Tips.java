/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A control's tooltip. */
public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
