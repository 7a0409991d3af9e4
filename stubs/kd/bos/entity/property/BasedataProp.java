/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A basedata field: its value is a data entity of the base entity. */
public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
