/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.FormMetadata;

/** The entity types known at run time, by entity number. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** The registered type, else the one the project's metadata gives (registered then), else null. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = entityNumber == null ? null : TYPES.get(entityNumber);
        FormMetadata meta = type == null ? FormMetadata.get(entityNumber) : null;
        return meta == null ? type : meta.getEntityType();
    }

    public static Collection<MainEntityType> getAllDataEntityTypes() {
        return TYPES.values();
    }
}
