/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo;

import java.util.Arrays;

/** One row of a DataSet: values in column order. */
public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String alias) {
        int index = rowMeta.getFieldIndex(alias);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + alias);
        }
        return values[index];
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public String getString(String alias) {
        return toStr(get(alias));
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Long getLong(String alias) {
        return toLong(get(alias));
    }

    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
