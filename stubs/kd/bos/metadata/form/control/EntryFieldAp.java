/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public void setMask(String mask) {
        put("mask", mask);
    }
}
