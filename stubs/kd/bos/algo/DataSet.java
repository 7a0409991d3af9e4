/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Rows held in memory, read once from the front like a cursor. */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The unread rows from offset start, at most length of them. */
    public DataSet limit(int start, int length) {
        int from = Math.min(position + Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(length, 0), rows.size());
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(from, to)));
    }

    /** An independent copy of the unread rows. */
    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(position, rows.size())));
    }

    /** The unread rows, for building further inputs. */
    public List<Object[]> remainingRows() {
        return new ArrayList<>(rows.subList(position, rows.size()));
    }

    public void close() {
        position = rows.size();
    }
}
