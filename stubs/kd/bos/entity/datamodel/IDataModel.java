/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryKey);

    EntryQueryParam getEntryQueryParam(String entryKey);

    void putContextVariable(String name, Object value);

    void setDataChanged(boolean dataChanged);

    void beginInit();

    void endInit();
}
