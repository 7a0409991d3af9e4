/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

/** A row inside a running job: values by column index. */
public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
