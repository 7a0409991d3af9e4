/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType == null ? DataType.ObjectType : dataType;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return alias;
    }
}
