/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        getListeners().add(listener);
    }
}
