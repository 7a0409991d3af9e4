/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entity types known at run time, by entity number. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** The registered type, or null when none is registered under that number. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.get(entityNumber);
    }

    public static Collection<MainEntityType> getAllDataEntityTypes() {
        return TYPES.values();
    }
}
