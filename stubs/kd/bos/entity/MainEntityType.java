/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** The type of a form's or entity's main data entity. */
public class MainEntityType extends EntityType {

    /** A copy with a property collection of its own (the properties themselves are shared). */
    @Override
    public Object clone() {
        MainEntityType copy = new MainEntityType();
        copy.setName(getName());
        copy.setExtendName(getExtendName());
        copy.setDisplayName(getDisplayName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }

    /** This type and its entries' row types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                entities.put(property.getName(), ((EntryProp) property).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }
}
