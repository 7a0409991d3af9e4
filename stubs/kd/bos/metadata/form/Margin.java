/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form;

public class Margin {

    private String right;
    private String bottom;

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
