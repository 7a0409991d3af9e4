/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algox;

import java.io.Serializable;

/** Keeps the rows it accepts. */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
