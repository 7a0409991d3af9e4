/*
 * Serializable bean describing one header column of persisted message data. It holds the field
 * alias, name, data and control types, and the source entity and path. It also holds display
 * settings: the date mask, precision, scale and whether zero is shown.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist;

import java.io.Serializable;

/**
 * 消息数据的表头字段
 */
public class MsgDataHeadFieldBo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The alias is kept in its dotted form as given by the caller.
	 */
	private String fieldAliasWithDot;
	private String fieldName;
	private String dataType;
	private String controlType;
	private String entityNumber;
	private String fieldPath;
	private String dateShowFormatMask;
	/**
	 * Precision and scale default to 0 and zeroShow to false until a setter is called.
	 */
	private int precision;
	private int scale;
	private boolean zeroShow;

	public String getFieldAliasWithDot() {
		return fieldAliasWithDot;
	}

	public void setFieldAliasWithDot(String fieldAliasWithDot) {
		this.fieldAliasWithDot = fieldAliasWithDot;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getFieldPath() {
		return fieldPath;
	}

	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	public String getDateShowFormatMask() {
		return dateShowFormatMask;
	}

	public void setDateShowFormatMask(String dateShowFormatMask) {
		this.dateShowFormatMask = dateShowFormatMask;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isZeroShow() {
		return zeroShow;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}
}
