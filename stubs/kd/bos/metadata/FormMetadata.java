/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The metadata of a form or stored entity, read from metadata/&lt;id&gt;.json on the class path: its
 * entity type (registered in EntityMetadataCache on first use), controls, toolbar items with their
 * operation keys and plugin classes. Saving an entity whose metadata names a "table" writes its rows
 * there too.
 */
public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new HashMap<>();

    private final String id;
    private final JSONObject json;
    private MainEntityType entityType;

    private FormMetadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The metadata of that form or entity, or null when the project has none. */
    public static synchronized FormMetadata get(String id) {
        if (id != null && !CACHE.containsKey(id)) {
            FormMetadata meta = null;
            try (InputStream in = FormMetadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in != null) {
                    meta = new FormMetadata(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                            Feature.OrderedField));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CACHE.put(id, meta);
        }
        return id == null ? null : CACHE.get(id);
    }

    public String getId() {
        return id;
    }

    public boolean isBill() {
        return json.getBooleanValue("bill");
    }

    public String getCaption() {
        return json.getString("caption");
    }

    /** The entity whose data the form shows: its own, or the one named by "entity". */
    public String getEntityNumber() {
        return json.containsKey("entity") ? json.getString("entity") : id;
    }

    /** Control key to its kind: a text, or an object with "type" (and "pages" for a tab). */
    public Map<String, Object> getControls() {
        return json.containsKey("controls") ? json.getJSONObject("controls") : Collections.emptyMap();
    }

    /** Toolbar item key to its operation key. */
    public Map<String, String> getItems() {
        Map<String, String> items = new HashMap<>();
        if (json.containsKey("items")) {
            json.getJSONObject("items").forEach((key, op) -> items.put(key, String.valueOf(op)));
        }
        return items;
    }

    public List<String> getPlugins() {
        return json.containsKey("plugins") ? json.getJSONArray("plugins").toJavaList(String.class) : Collections.emptyList();
    }

    /** The fields that operation needs filled, to their captions ("mustinput": {operation key: {field: caption}}). */
    public Map<String, Object> getMustInput(String operateKey) {
        JSONObject ops = json.getJSONObject("mustinput");
        return ops == null || !ops.containsKey(operateKey) ? Collections.emptyMap() : ops.getJSONObject(operateKey);
    }

    /** Whether that operation closes the page once it ran ("closeoperations": [operation keys]). */
    public boolean closes(String operateKey) {
        return json.containsKey("closeoperations") && json.getJSONArray("closeoperations").contains(operateKey);
    }

    /** The operation plugins of that operation ("opplugins": {operation key: [classes]}). */
    public List<String> getOpPlugins(String operateKey) {
        JSONObject ops = json.getJSONObject("opplugins");
        return ops == null || !ops.containsKey(operateKey) ? Collections.emptyList() : ops.getJSONArray(operateKey).toJavaList(String.class);
    }

    /** A new record's values: the "default" of each of its entity's fields that has one. */
    public Map<String, Object> getDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        FormMetadata entity = get(getEntityNumber());
        JSONObject fields = entity == null ? null : entity.json.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((name, kind) -> {
                if (kind instanceof JSONObject && ((JSONObject) kind).containsKey("default")) {
                    defaults.put(name, ((JSONObject) kind).get("default"));
                }
            });
        }
        return defaults;
    }

    /** The entity type built from "fields" and "entries"; registered in EntityMetadataCache when built. */
    public synchronized MainEntityType getEntityType() {
        if (!getEntityNumber().equals(id)) {
            return EntityMetadataCache.getDataEntityType(getEntityNumber());
        }
        if (entityType == null) {
            MainEntityType type = new MainEntityType();
            type.setName(id);
            if (getCaption() != null) {
                type.setDisplayName(new LocaleString(getCaption()));
            }
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            for (String name : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
                EntryProp entry = new EntryProp();
                entry.setName(name);
                EntryType itemType = new EntryType();
                itemType.setName(name);
                addFields(itemType, entries.getJSONObject(name).getJSONObject("fields"));
                entry.setItemType(itemType);
                type.getProperties().add(entry);
            }
            entityType = type;
            EntityMetadataCache.register(type);
        }
        return entityType;
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        fields.forEach((name, kind) -> {
            JSONObject options = kind instanceof JSONObject ? (JSONObject) kind : new JSONObject();
            DynamicProperty property = newProperty(kind instanceof JSONObject ? options.getString("type") : String.valueOf(kind), options);
            property.setName(name);
            type.getProperties().add(property);
        });
    }

    private static DynamicProperty newProperty(String kind, JSONObject options) {
        switch (kind) {
            case "multext":
                return new MuliLangTextProp();
            case "integer":
            case "time":
                return new IntegerProp();
            case "long":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = options.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, name) -> combo.getComboItems().add(new ValueMapItem("", value, new LocaleString(String.valueOf(name)))));
                }
                return combo;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(options.getString("entity"));
                return basedata;
            default:
                return new TextProp();
        }
    }

    /**
     * A data entity of the type from values as a data file gives them: a basedata value by its id
     * (the stored record) or as an object, an entry as a list of rows, multilingual text as a text or
     * an object by language, large text given as JSON kept as its JSON text.
     */
    public static DynamicObject toDataEntity(EntityType type, Map<String, ?> values) {
        DynamicObject obj = new DynamicObject(type);
        values.forEach((name, value) -> {
            IDataEntityProperty property = type == null ? null : type.getProperties().get(name);
            obj.set(name, toValue(name, property, value));
        });
        return obj;
    }

    /** A value of that property as a data file or a caller gives it, in the form the property holds. */
    @SuppressWarnings("unchecked")
    public static Object toValue(String name, IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof EntryProp || property == null && value instanceof List) {
            EntryType itemType = property == null ? null : ((EntryProp) property).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
            ((List<Map<String, Object>>) value).forEach(row -> rows.add(toDataEntity(itemType, row)));
            return rows;
        }
        if (property instanceof BasedataProp || property == null && value instanceof Map) {
            String target = property == null ? null : ((BasedataProp) property).getBaseEntityId();
            MainEntityType targetType = target == null ? null : EntityMetadataCache.getDataEntityType(target);
            if (value instanceof Map) {
                return toDataEntity(targetType, (Map<String, Object>) value);
            }
            DynamicObject stored = new HRBaseServiceHelper(target).loadSingle(value);
            return stored != null ? stored : toDataEntity(targetType, Collections.singletonMap("id", value));
        }
        if (property instanceof MuliLangTextProp) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                ((Map<String, Object>) value).forEach((lang, v) -> text.put(lang, String.valueOf(v)));
            } else {
                text.setLocaleValue(String.valueOf(value));
            }
            return text;
        }
        if (property instanceof TextProp || property instanceof ComboProp) {
            return value instanceof String ? value : value instanceof Map || value instanceof List ? JSON.toJSONString(value) : String.valueOf(value);
        }
        if (property instanceof BooleanProp) {
            return TypeUtils.castToBoolean(value);
        }
        if (property instanceof IntegerProp) {
            return TypeUtils.castToInt(value);
        }
        if (property instanceof BigIntProp || "id".equals(name)) {
            return TypeUtils.castToLong(value);
        }
        if (property instanceof DecimalProp) {
            return TypeUtils.castToBigDecimal(value);
        }
        return property instanceof DateTimeProp ? TypeUtils.castToDate(value) : value;
    }

    /**
     * Writes a saved data entity (null: deleted) to the tables its metadata names: the entity's
     * "table" (fid and its fields' "column"s) and each entry's (fid, fentryid and its fields' columns).
     */
    public static void mirror(String entityNumber, Object pk, DynamicObject obj) {
        FormMetadata meta = get(entityNumber);
        if (meta == null) {
            return;
        }
        JSONObject entity = get(meta.getEntityNumber()).json;
        write(entity.getString("table"), entity.getJSONObject("fields"), pk,
                obj == null ? Collections.emptyList() : Collections.singletonList(obj), false);
        JSONObject entries = entity.getJSONObject("entries");
        for (String name : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(name);
            write(entry.getString("table"), entry.getJSONObject("fields"), pk,
                    obj == null ? Collections.emptyList() : obj.getDynamicObjectCollection(name), true);
        }
    }

    private static void write(String table, JSONObject fields, Object pk, List<DynamicObject> rows, boolean entry) {
        if (table == null) {
            return;
        }
        DBRoute route = new DBRoute("hrcs");
        DB.execute(route, "delete from " + table + " where fid = ?", new Object[] {pk});
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>(Collections.singletonList("fid"));
        if (entry) {
            columns.add("fentryid");
        }
        if (fields != null) {
            fields.forEach((name, kind) -> {
                if (kind instanceof JSONObject && ((JSONObject) kind).containsKey("column")) {
                    names.add(name);
                    columns.add(((JSONObject) kind).getString("column"));
                }
            });
        }
        String sql = "insert into " + table + " (" + String.join(",", columns) + ") values ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        for (DynamicObject row : rows) {
            List<Object> params = new ArrayList<>(Collections.singletonList(pk));
            if (entry) {
                params.add(row.getPkValue());
            }
            for (String name : names) {
                Object value = row.get(name);
                params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
            DB.execute(route, sql, params.toArray());
        }
    }
}
