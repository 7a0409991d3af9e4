/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public void setPrecision(int precision) {
        put("precision", precision);
    }

    public void setScale(int scale) {
        put("scale", scale);
    }

    public void setZeroShow(boolean zeroShow) {
        put("zeroShow", zeroShow);
    }
}
