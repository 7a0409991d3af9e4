/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.MetaElement;

/** A control holding others. */
public class ContainerAp extends ControlAp {

    private final List<MetaElement> items = new ArrayList<>();

    @Override
    public List<MetaElement> getItems() {
        return items;
    }
}
