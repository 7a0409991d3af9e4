/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;

/** An entity type: name (the entity number), display name and properties. */
public class EntityType {

    private String name;
    private String extendName;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** A property by name, looked up here and then in the entries' row types. */
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        int dot = name.indexOf('.');
        if (property == null && dot > 0 && getEntryItemType(name.substring(0, dot)) != null) {
            return getEntryItemType(name.substring(0, dot)).getProperty(name.substring(dot + 1));
        }
        for (int i = 0; property == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof EntryProp) {
                property = ((EntryProp) properties.get(i)).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return property;
    }

    /** The "id" property; a type that declares none has a long id. */
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty key = properties.get("id");
        if (key == null) {
            BigIntProp id = new BigIntProp();
            id.setName("id");
            key = id;
        }
        return key;
    }

    /** The row type of the entry of that name, or null. */
    public EntryType getEntryItemType(String entryName) {
        IDataEntityProperty property = properties.get(entryName);
        return property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
    }
}
