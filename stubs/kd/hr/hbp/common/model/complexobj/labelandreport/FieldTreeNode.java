/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

/** A node of an entity's field tree: the entity itself, an entry or base data group, or a field. */
public class FieldTreeNode {
    private String number;
    private LocaleString name;
    private String originalName;
    private String fieldAlias;
    private String fieldPath;
    private String entityNumber;
    private String entityName;
    private String valueType;
    private String complexType;
    private String controlType;
    private String baseDataNum;
    private String baseDataIdType;
    private String enumEntityNum;
    private boolean field;
    private boolean selected;
    private boolean disabled;
    private List<FieldTreeNode> children;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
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

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public String getEnumEntityNum() {
        return enumEntityNum;
    }

    public void setEnumEntityNum(String enumEntityNum) {
        this.enumEntityNum = enumEntityNum;
    }

    public boolean getField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<FieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }
}
