/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
