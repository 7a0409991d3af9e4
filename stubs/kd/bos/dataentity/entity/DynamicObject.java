/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;

/**
 * A data entity: values by property name, with its type. A basedata value is a DynamicObject, an
 * entry a DynamicObjectCollection; get accepts dotted paths ("fromentity.bizappid").
 */
public class DynamicObject extends DataEntityBase {

    private final EntityType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(EntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public EntityType getDataEntityType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The values held, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        // In this stub the key is always read from the value named "id", whatever the type's
        // primary key property is called; the platform's DynamicObject reads it through the type's
        // primary key property.
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        List<Object> found = getAll(name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every value the dotted path reaches; a path through an entry reaches one per row. */
    public List<Object> getAll(String path) {
        List<Object> result = new ArrayList<>();
        collect(this, path.split("\\."), 0, result);
        return result;
    }

    private static void collect(Object current, String[] parts, int index, List<Object> result) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, parts, index, result);
            }
        } else if (index == parts.length) {
            result.add(current);
        } else if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            if (obj.values.containsKey(parts[index])) {
                collect(obj.values.get(parts[index]), parts, index + 1, result);
            }
        }
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The entry of that name; an entry not yet filled is created empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            EntityType itemType = dataEntityType == null ? null : dataEntityType.getEntryItemType(name);
            value = new DynamicObjectCollection(itemType);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: entries and nested objects are copied, the state too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(dataEntityType);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        copy.dataEntityState.setFromDatabase(dataEntityState.getFromDatabase());
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType());
            source.forEach(row -> rows.add(row.copy()));
            return rows;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        return value instanceof LocaleString ? ((LocaleString) value).clone() : value;
    }

    @Override
    public String toString() {
        return (dataEntityType == null ? "" : dataEntityType.getName()) + values;
    }
}
