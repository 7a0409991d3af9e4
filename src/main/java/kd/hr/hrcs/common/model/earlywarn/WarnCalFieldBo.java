/*
 * Bean for a warning-object calculated field. It holds the name and number, expression and view
 * expression, configuration way, service class, value and control types, selected flag, seq index
 * and calculation order. It also holds lists of the entity-field aliases and calculated fields it
 * references. WarnCalcFieldService fills it from hrcs_warncalfield rows, and refCalculateFields
 * nests the same type.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 预警对象计算字段
 */
public class WarnCalFieldBo {

	private LocaleString fieldName;
	private String fieldNumber;
	private String title;
	private String key;
	private String valueType;
	private String confWay;
	private String serviceClass;
	private String expr;
	private String viewExpr;
	private String type;
	private String calMethod;
	private String controlType;
	private boolean selected;
	/**
	 * disabled is a Boolean, so it stays null when never set, whereas selected defaults to false.
	 */
	private Boolean disabled;
	private int index;
	private int order;
	/**
	 * Both reference lists start empty, so iteration needs no null check unless a setter stores
	 * null.
	 */
	private List<String> refEntityFields = new ArrayList<>();
	private List<WarnCalFieldBo> refCalculateFields = new ArrayList<>();

	public WarnCalFieldBo() {
	}

	/**
	 * For example, name "Age" and number "f1" give key "f1" and title "Age | f1", while a null
	 * name gives " | f1". Setting the number later updates neither key nor title.
	 */
	public WarnCalFieldBo(LocaleString fieldName, String fieldNumber) {
		this.fieldName = fieldName;
		this.fieldNumber = fieldNumber;
		this.key = fieldNumber;
		this.title = (fieldName == null ? "" : fieldName.getLocaleValue()) + " | " + fieldNumber;
	}

	public LocaleString getFieldName() {
		return fieldName;
	}

	public void setFieldName(LocaleString fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(String fieldNumber) {
		this.fieldNumber = fieldNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getConfWay() {
		return confWay;
	}

	public void setConfWay(String confWay) {
		this.confWay = confWay;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}

	public String getViewExpr() {
		return viewExpr;
	}

	public void setViewExpr(String viewExpr) {
		this.viewExpr = viewExpr;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCalMethod() {
		return calMethod;
	}

	public void setCalMethod(String calMethod) {
		this.calMethod = calMethod;
	}

	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<String> getRefEntityFields() {
		return refEntityFields;
	}

	public void setRefEntityFields(List<String> refEntityFields) {
		this.refEntityFields = refEntityFields;
	}

	public List<WarnCalFieldBo> getRefCalculateFields() {
		return refCalculateFields;
	}

	public void setRefCalculateFields(List<WarnCalFieldBo> refCalculateFields) {
		this.refCalculateFields = refCalculateFields;
	}
}
