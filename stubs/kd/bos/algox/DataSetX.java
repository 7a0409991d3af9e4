/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/** A lazy chain of steps over in-memory rows; it runs when its session commits. */
public class DataSetX {
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;
    private JobSession session;

    DataSetX(RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.rowMeta = rowMeta;
        this.source = source;
    }

    private DataSetX next(RowMeta meta, Supplier<List<Object[]>> supplier) {
        DataSetX result = new DataSetX(meta, supplier);
        result.session = session;
        return result;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        return source.get();
    }

    public DataSetX map(MapFunction function) {
        return next(function.getResultRowMeta(), () -> rows().stream()
                .map(row -> function.map(new RowX(row.clone())).values()).collect(Collectors.toList()));
    }

    public DataSetX filter(FilterFunction function) {
        return next(rowMeta, () -> rows().stream()
                .filter(row -> function.test(new RowX(row))).collect(Collectors.toList()));
    }

    /** Sorts by "alias [asc|desc]" items, the first item first; nulls come first ascending. */
    public DataSetX orderBy(String[] orderBys) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String orderBy : orderBys) {
            String[] parts = orderBy.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            if (index < 0) {
                throw new IllegalArgumentException("no field " + parts[0]);
            }
            Comparator<Object[]> one = (a, b) -> compare(a[index], b[index]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            comparator = comparator.thenComparing(one);
        }
        Comparator<Object[]> sort = comparator;
        return next(rowMeta, () -> {
            List<Object[]> sorted = new ArrayList<>(rows());
            sorted.sort(sort);
            return sorted;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public DataSetX top(int count) {
        return next(rowMeta, () -> rows().stream().limit(Math.max(count, 0)).collect(Collectors.toList()));
    }

    public void output(DataSetOutput output) {
        if (session == null) {
            throw new IllegalStateException("data set not created by a session");
        }
        session.bind(this, output);
    }

    void setSession(JobSession session) {
        this.session = session;
    }
}
