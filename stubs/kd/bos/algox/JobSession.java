/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;

/**
 * A job: data sets built from inputs, outputs bound to them. commit runs every bound output
 * (in memory, in the calling thread); readDataSet hands back what an output collected.
 */
public class JobSession {
    private final List<Runnable> pending = new ArrayList<>();
    private final Map<String, DataSetOutput> outputs = new HashMap<>();

    public DataSetX fromInput(Input input) {
        DataSetX dataSetX = new DataSetX(input.getRowMeta(), input::readRows);
        dataSetX.setSession(this);
        return dataSetX;
    }

    void bind(DataSetX dataSetX, DataSetOutput output) {
        outputs.put(output.getId(), output);
        pending.add(() -> output.setRows(dataSetX.rows()));
    }

    public void commit(int timeout, TimeUnit unit) {
        List<Runnable> toRun = new ArrayList<>(pending);
        pending.clear();
        toRun.forEach(Runnable::run);
    }

    public DataSet readDataSet(String outputId) {
        DataSetOutput output = outputs.get(outputId);
        if (output == null || output.getRows() == null) {
            throw new IllegalStateException("output not committed: " + outputId);
        }
        return new DataSet(output.getRowMeta(), new ArrayList<>(output.getRows()));
    }

    /** Releases what the job holds: bound outputs and collected rows. */
    public void close() {
        pending.clear();
        outputs.clear();
    }
}
