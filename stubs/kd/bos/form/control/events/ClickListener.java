/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
