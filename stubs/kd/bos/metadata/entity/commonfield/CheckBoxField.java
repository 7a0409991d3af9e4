/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    public void setShowStyle(int showStyle) {
        put("showStyle", showStyle);
    }
}
