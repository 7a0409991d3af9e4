/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private LocaleString caption;
    private String bizAppNumber;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }
}
