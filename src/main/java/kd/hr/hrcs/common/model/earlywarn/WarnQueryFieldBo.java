/*
 * Extends the common query field with a field number, a base-data id type, a flag for a changed
 * shown name, a source id and combo items. It also exposes the inherited alias as the name of the
 * field's filter parameter.
 */
package kd.hr.hrcs.common.model.earlywarn;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;
import java.util.Map;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 预警对象查询字段
 */
public class WarnQueryFieldBo extends QueryFieldCommonBo {

	private String fieldNumber;
	private String baseDataIdType;
	private boolean changeShowName;
	private String sourceId;
	/**
	 * Each map is one combo option held as loose key-value pairs. The list stays null until it is
	 * set.
	 */
	private List<Map<String, Object>> comboItems;

	public String getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(String fieldNumber) {
		this.fieldNumber = fieldNumber;
	}

	public String getBaseDataIdType() {
		return baseDataIdType;
	}

	public void setBaseDataIdType(String baseDataIdType) {
		this.baseDataIdType = baseDataIdType;
	}

	public boolean isChangeShowName() {
		return changeShowName;
	}

	public void setChangeShowName(boolean changeShowName) {
		this.changeShowName = changeShowName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public List<Map<String, Object>> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<Map<String, Object>> comboItems) {
		this.comboItems = comboItems;
	}

	/**
	 * 过滤条件中该字段的参数名：字段别名
	 */
	@JSONField(serialize = false)
	public String getHRFilterParam() {
		// The alias comes from the inherited field. Marking the getter as not serialized keeps
		// fastjson from writing it as an extra property next to the alias itself.
		return getFieldAlias();
	}
}
