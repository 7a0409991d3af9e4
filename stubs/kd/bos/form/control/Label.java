/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("setText", text);
    }

    public void addClickListener(ClickListener listener) {
        getListeners().add(listener);
    }
}
