/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {
    private MobTableRowBuilder() {
    }

    /** A row with one empty cell per column, keyed by the column's field key. */
    public static MobTableRowData buildTemplateRowData(int rowIndex, List<MobTableColumn> columns) {
        MobTableRowData rowData = new MobTableRowData(rowIndex);
        for (MobTableColumn column : columns) {
            rowData.setValue(column.getFieldKey(), null);
        }
        return rowData;
    }
}
