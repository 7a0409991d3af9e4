/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property.entryfilter;

/** A filter on one column of an entry grid: property, compare type and value (one value or a list). */
public class EntryFilterItemInfo {

    private String propName;
    private Object value;
    private String compareType;
    private String displayProps;

    public EntryFilterItemInfo() {
    }

    public EntryFilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getDisplayProps() {
        return displayProps;
    }

    public void setDisplayProps(String displayProps) {
        this.displayProps = displayProps;
    }
}
