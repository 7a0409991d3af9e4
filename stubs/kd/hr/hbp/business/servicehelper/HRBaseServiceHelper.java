/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The store of one entity, in memory: data entities by id, kept as copies. Loads hand out whole
 * copies; queries hand out rows of the selected fields only, keyed as selected ("a.b" or
 * "a.b as c"), one row per entry row when a field goes through an entry.
 */
public class HRBaseServiceHelper {

    /**
     * Rows live only in this static in-memory map, which is shared by every helper for the same
     * entity name and lasts only as long as the JVM. Unlike the platform helper, which reads from
     * and writes to the database, this stub persists nothing.
     */
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private Map<Object, DynamicObject> table() {
        return STORE.computeIfAbsent(entityName, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk == null ? "" : pk.toString();
        return text.matches("-?\\d{1,18}") ? Long.valueOf(text) : text;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(key(pk));
    }

    private List<DynamicObject> find(QFilter[] filters) {
        List<DynamicObject> found;
        synchronized (table()) {
            found = new ArrayList<>(table().values());
        }
        return found.stream().filter(obj -> filters == null
                || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))).collect(Collectors.toList());
    }

    /** A new data entity of this entity's type (a bare type named as the entity when none is registered). */
    public DynamicObject generateEmptyDynamicObject() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            type = new MainEntityType();
            type.setName(entityName);
        }
        return new DynamicObject(type);
    }

    /** Stores the data entity: a new one, and new entry rows, get an id first. Returns the id. */
    public Object saveOne(DynamicObject obj) {
        ORM orm = ORM.create();
        if (isEmptyPk(obj.getPkValue())) {
            obj.set("id", orm.genLongId(entityName));
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).stream().filter(row -> isEmptyPk(row.getPkValue()))
                        .forEach(row -> row.set("id", orm.genLongId(entityName)));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        table().put(key(obj.getPkValue()), obj.copy());
        FormMetadata.mirror(entityName, obj.getPkValue(), obj);
        return obj.getPkValue();
    }

    public Object[] save(DynamicObject[] objs) {
        return Arrays.stream(objs).map(this::saveOne).toArray();
    }

    public Object save(DynamicObject obj) {
        return saveOne(obj);
    }

    public DynamicObject loadSingle(Object pk) {
        DynamicObject obj = table().get(key(pk));
        return obj == null ? null : obj.copy();
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return find(filters).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = query(selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /** Rows of the selected fields, sorted by orderBy ("a desc, b") when given. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        find(filters).forEach(obj -> rows.addAll(project(obj.copy(), selectFields)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    /** The query's rows as a data set, columns in select order. */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        String[] aliases = Arrays.stream(selectFields.split(",")).map(f -> alias(f)[1]).toArray(String[]::new);
        List<Object[]> rows = Arrays.stream(query(selectFields, filters))
                .map(row -> Arrays.stream(aliases).map(row::get).toArray()).collect(Collectors.toList());
        return new DataSet(new RowMeta(aliases), rows);
    }

    public boolean isExists(Object pk) {
        return table().containsKey(key(pk));
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[] {filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !find(filters).isEmpty();
    }

    public void deleteOne(Object pk) {
        table().remove(key(pk));
        FormMetadata.mirror(entityName, key(pk), null);
    }

    public void deleteByFilter(QFilter[] filters) {
        find(filters).forEach(obj -> deleteOne(obj.getPkValue()));
    }

    /** The path and the name of a selected field ("a.b as c" gives a.b and c). */
    private static String[] alias(String field) {
        String[] parts = field.trim().split("(?i)\\s+as\\s+");
        return new String[] {parts[0], parts[parts.length - 1]};
    }

    private static List<DynamicObject> project(DynamicObject obj, String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return Collections.singletonList(obj);
        }
        List<String[]> fields = Arrays.stream(selectFields.split(",")).map(HRBaseServiceHelper::alias).collect(Collectors.toList());
        // the first entry a field goes through gives the rows
        String entry = fields.stream().map(f -> f[0].split("\\.")[0])
                .filter(name -> obj.get(name) instanceof DynamicObjectCollection).findFirst().orElse(null);
        List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : new ArrayList<>(obj.getDynamicObjectCollection(entry));
        if (entryRows.isEmpty()) {
            entryRows.add(null);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entryRow : entryRows) {
            DynamicObject row = new DynamicObject(obj.getDataEntityType());
            for (String[] field : fields) {
                boolean inEntry = entry != null && field[0].startsWith(entry + ".");
                Object value = !inEntry ? obj.get(field[0]) : entryRow == null ? null : entryRow.get(field[0].substring(entry.length() + 1));
                row.set(field[1], value);
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
            result = result == null ? next : result.thenComparing(next);
        }
        return result;
    }
}
