/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj;

/** Value types of a query field, keyed by the text stored with the field. */
public enum DataTypeEnum {
    STRING("string"), LOCALESTRING("localestring"), INTEGER("integer"), LONG("long"),
    BIGDECIMAL("bigdecimal"), BOOLEAN("boolean"), DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /** The type with this key, or null. */
    public static DataTypeEnum of(String dataTypeKey) {
        for (DataTypeEnum value : values()) {
            if (value.dataTypeKey.equalsIgnoreCase(String.valueOf(dataTypeKey))) {
                return value;
            }
        }
        return null;
    }
}
