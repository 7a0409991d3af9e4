/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The properties of a type in order; a property added takes its position as ordinal. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setOrdinal(size());
        }
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        return stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
    }
}
