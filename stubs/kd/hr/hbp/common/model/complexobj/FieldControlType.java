/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj;

/** The control a field is shown and filtered with. */
public enum FieldControlType {
    TEXT("text"), INTEGER("integer"), DECIMAL("decimal"), DATE("date"), DATE_TIME("datetime"), TIME("time"),
    CHECKBOX("checkbox"), COMBO("combo"), BASEDATA("basedata");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
