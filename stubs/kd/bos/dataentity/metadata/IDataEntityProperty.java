/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    int getOrdinal();

    Class<?> getPropertyType();

    LocaleString getDisplayName();
}
