/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Turns each row into a new row of the result columns. */
public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
