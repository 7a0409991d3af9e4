/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property.entryfilter;

/** A sort on one column of an entry grid; style 1 is ascending. */
public class EntrySortItemInfo {

    private final String sortColumnName;
    private final int sortStyle;

    public EntrySortItemInfo(String sortColumnName, int sortStyle) {
        this.sortColumnName = sortColumnName;
        this.sortStyle = sortStyle;
    }

    public String getSortColumnName() {
        return sortColumnName;
    }

    public int getSortStyle() {
        return sortStyle;
    }
}
