/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    public void setNeedHoverClass(boolean needHoverClass) {
        put("needHoverClass", needHoverClass);
    }

    public void setfontClass(String fontClass) {
        put("fontClass", fontClass);
    }
}
