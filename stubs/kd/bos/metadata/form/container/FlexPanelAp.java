/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {

    public void setAlignItems(String alignItems) {
        put("alignItems", alignItems);
    }

    public void setAlignSelf(String alignSelf) {
        put("alignSelf", alignSelf);
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public void setGrow(Integer grow) {
        put("grow", grow);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public void setWrap(boolean wrap) {
        put("wrap", wrap);
    }
}
