/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private String filterControlType;

    public String getFilterControlType() {
        return filterControlType;
    }

    public void setFilterControlType(String filterControlType) {
        this.filterControlType = filterControlType;
    }
}
