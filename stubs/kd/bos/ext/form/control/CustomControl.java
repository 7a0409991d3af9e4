/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom (front-end) control: keeps the last data sent to it. */
public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("setData", data);
    }
}
