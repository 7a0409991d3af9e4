/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {

    /** The fields a basedata property shows ("name"); none for other properties. */
    public static String getBasedataDisplayProps(IDataEntityProperty property) {
        return property instanceof BasedataProp ? "name" : null;
    }
}
