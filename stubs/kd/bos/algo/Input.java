/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo;

import java.util.List;

/** A source of rows for a job: its columns now, its rows when the job runs. */
public interface Input {
    RowMeta getRowMeta();

    List<Object[]> readRows();
}
