/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.FormMetadata;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The data model of a form over one data entity; a field edit fires the plugins' change events. */
public class BaseModel implements IDataModel {
    private MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<String, EntryQueryParam> entryQueryParams = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;

    public BaseModel(MainEntityType dataEntityType, DynamicObject dataEntity) {
        this.dataEntityType = dataEntityType;
        this.dataEntity = dataEntity;
    }

    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        IDataEntityProperty property = getProperty(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            // a basedata field set by id holds the stored record of its base entity
            value = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId()).loadSingle(value);
        }
        if (property instanceof MuliLangTextProp && !(value instanceof OrmLocaleValue)) {
            // a multilingual field holds an OrmLocaleValue: texts per language, or a text in the current one
            value = FormMetadata.toValue(name, property, value);
        }
        Object oldValue = dataEntity.get(name);
        if (initLevel > 0 || same(oldValue, value)) {
            dataEntity.set(name, value);
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(this, property,
                new ChangeData[] {new ChangeData(oldValue, value)});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforePropertyChanged(args);
        }
        dataEntity.set(name, value);
        dataChanged = true;
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return Objects.equals(oldValue, newValue);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here, so the entity comes back with only the entry rows it already
     * holds, whereas the platform, given true, first loads the form's entry rows into it.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return dataEntityType == null ? null : dataEntityType.getProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public EntryQueryParam getEntryQueryParam(String entryKey) {
        return entryQueryParams.computeIfAbsent(entryKey, key -> new EntryQueryParam());
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
