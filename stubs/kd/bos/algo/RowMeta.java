/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    /** Columns of unknown type, named by their aliases. */
    public RowMeta(String[] aliases) {
        this(Arrays.stream(aliases).map(a -> new Field(a.trim(), DataType.ObjectType)).toArray(Field[]::new));
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getAlias).toArray(String[]::new);
    }

    /** Index of the column with this alias (case-insensitive), or -1. */
    public int getFieldIndex(String alias) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equalsIgnoreCase(alias)) {
                return i;
            }
        }
        return -1;
    }
}
