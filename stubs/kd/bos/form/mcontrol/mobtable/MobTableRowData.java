/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobTableRowData {
    private final int rowIndex;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MobTableRowData(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValue(String fieldKey, Object value) {
        values.put(fieldKey, value);
    }

    @Override
    public String toString() {
        return rowIndex + ":" + values;
    }
}
