/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

/** A field chosen for a query: where it comes from, its alias in the query and its types. */
public class QueryFieldCommonBo {
    private String id;
    private String entityNumber;
    private String entityName;
    private LocaleString fieldName;
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String complexType;
    private String controlType;
    private String baseDataNum;
    private boolean virtualEntityField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    /** Whether this is the id column of the entity or of a base data reference ("alias.id", "alias.org.id"). */
    public boolean isBaseDataId() {
        return fieldAlias != null && fieldAlias.endsWith(".id");
    }
}
