/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads the selected fields of an entity's stored rows that meet the filters. */
public class OrmInput implements Input {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = new RowMeta(selectFields.split(","));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> readRows() {
        DynamicObject[] objects = new HRBaseServiceHelper(entityName).queryOriginalArray(selectFields, filters);
        String[] names = rowMeta.getFieldNames();
        List<Object[]> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = object.get(names[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
