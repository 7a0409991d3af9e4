/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setAutoTextWrap(boolean autoTextWrap) {
        put("autoTextWrap", autoTextWrap);
    }

    public void setClickable(boolean clickable) {
        put("clickable", clickable);
    }

    public void setCtlTips(Tips ctlTips) {
        put("ctlTips", ctlTips);
    }

    public void setLabelStyle(String labelStyle) {
        put("labelStyle", labelStyle);
    }

    public void setParentId(String parentId) {
        put("parentId", parentId);
    }

    public void setTextAlign(String textAlign) {
        put("textAlign", textAlign);
    }
}
