/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo.output;

import java.util.List;
import java.util.UUID;

import kd.bos.algo.RowMeta;

/** Collects a job's result rows, to be read back by its id. */
public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private List<Object[]> rows;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
