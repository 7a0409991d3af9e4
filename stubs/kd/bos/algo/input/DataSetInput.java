/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo.input;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public List<Object[]> readRows() {
        return dataSet.remainingRows();
    }
}
