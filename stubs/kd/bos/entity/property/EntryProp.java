/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** An entry: its rows are of the item type. */
public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private EntryType itemType = new EntryType();
    private int defaultRows;

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
