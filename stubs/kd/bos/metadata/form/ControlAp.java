/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaElement;

/** The layout settings the controls share. */
public class ControlAp extends MetaElement {

    public void setWidth(LocaleString width) {
        put("width", width);
    }

    public void setHeight(LocaleString height) {
        put("height", height);
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setForeColor(String foreColor) {
        put("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        put("backColor", backColor);
    }

    public void setFontSize(int fontSize) {
        put("fontSize", fontSize);
    }
}
