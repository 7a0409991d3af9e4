/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form;

public class Padding {

    private String right;

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
