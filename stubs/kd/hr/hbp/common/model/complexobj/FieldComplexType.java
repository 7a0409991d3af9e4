/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj;

/** What kind of value a query field holds: plain, or a reference to base data. */
public enum FieldComplexType {
    NORMAL("normal"), BASE_DATA("basedata"), ADMIN_ORG("adminorg"), HIS_BASE_DATA("hisbasedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
