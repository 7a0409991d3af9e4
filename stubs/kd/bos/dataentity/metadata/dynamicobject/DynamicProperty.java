/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of an entity type: its name, display name, position and value class. */
public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocaleString displayName;
    private int ordinal;
    private boolean dbIgnore;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }
}
