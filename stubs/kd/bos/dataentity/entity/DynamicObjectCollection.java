/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/** The rows of an entry. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient EntityType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType itemType) {
        this.itemType = itemType;
    }

    public EntityType getDynamicObjectType() {
        return itemType;
    }

    /** Adds and returns a new empty row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
