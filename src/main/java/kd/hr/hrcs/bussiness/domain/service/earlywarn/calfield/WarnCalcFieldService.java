/*
 * Loads calculated-field rows from hrcs_warncalfield by owner id and maps them to WarnCalFieldBo,
 * sorted by seq. loadSceneAllFieldCalFieldsBySourceId merges a scene's own fields with the
 * selected fields of its template, matching them by number. getControlTypeByValueType maps a value
 * type key to a control type and falls back to text.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * 计算字段服务。hrcs_warncalfield 每个计算字段一行，sourceid 为所属模板或场景的 id；
 * 引用的实体字段 refentityfields 为别名的 JSON 数组，引用的计算字段 refcalfields 为计算字段的 JSON 数组。
 */
public class WarnCalcFieldService {

	private static final WarnCalcFieldService INSTANCE = new WarnCalcFieldService();

	public static WarnCalcFieldService getInstance() {
		return INSTANCE;
	}

	/**
	 * 来源保存的计算字段行
	 */
	public DynamicObject[] loadAllFieldCalFieldsBySourceId(Long sourceId) {
		// All rows of one owner, in no set order; sorting happens in the Bo loader.
		return new HRBaseServiceHelper("hrcs_warncalfield").loadDynamicObjectArray(
				new QFilter[] {new QFilter("sourceid", "=", sourceId)});
	}

	/**
	 * 来源的计算字段，按序号排列
	 *
	 * @param includeUnselected 是否包含未选中的计算字段
	 */
	public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForBo(Long sourceId, boolean includeUnselected) {
		List<WarnCalFieldBo> fields = new ArrayList<>();
		// A null id gives an empty list without a query.
		if (sourceId == null) {
			return fields;
		}
		for (DynamicObject row : loadAllFieldCalFieldsBySourceId(sourceId)) {
			// The constructor sets key to the number and title to "name | number".
			WarnCalFieldBo field = new WarnCalFieldBo(row.getLocaleString("name"), row.getString("number"));
			field.setValueType(row.getString("valuetype"));
			field.setControlType(row.getString("controltype"));
			field.setConfWay(row.getString("confway"));
			field.setServiceClass(row.getString("serviceclass"));
			field.setExpr(row.getString("expr"));
			field.setViewExpr(row.getString("viewexpr"));
			field.setType(row.getString("type"));
			field.setCalMethod(row.getString("calmethod"));
			field.setSelected(row.getBoolean("selected"));
			field.setIndex(row.getInt("seq"));
			field.setOrder(row.getInt("calorder"));
			// An empty or missing JSON text leaves the default empty reference lists.
			if (HRStringUtils.isNotEmpty(row.getString("refentityfields"))) {
				field.setRefEntityFields(JSON.parseArray(row.getString("refentityfields"), String.class));
			}
			if (HRStringUtils.isNotEmpty(row.getString("refcalfields"))) {
				field.setRefCalculateFields(JSON.parseArray(row.getString("refcalfields"), WarnCalFieldBo.class));
			}
			// Filtering happens after mapping, e.g. with includeUnselected false only rows whose
			// selected flag is true are kept.
			if (includeUnselected || field.getSelected()) {
				fields.add(field);
			}
		}
		// List.sort is stable, so rows with equal seq keep their query order.
		fields.sort(Comparator.comparingInt(WarnCalFieldBo::getIndex));
		return fields;
	}

	/**
	 * 模板提供给场景的计算字段
	 *
	 * @param fieldGroup 字段所在的分组，目前只有字段区 "warnfield"
	 */
	public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForScene(long sourceId, boolean includeUnselected,
			String fieldGroup) {
		// Returns the same result as loadAllFieldCalFieldsBySourceIdForBo for the given id and
		// flag.
		return loadAllFieldCalFieldsBySourceIdForBo(sourceId, includeUnselected);
	}

	/**
	 * 场景保存的计算字段，加上模板中选中而场景还没有的计算字段
	 */
	public List<WarnCalFieldBo> loadSceneAllFieldCalFieldsBySourceId(DynamicObject scene) {
		// The scene's own fields, selected or not, take priority over the template's.
		List<WarnCalFieldBo> fields = loadAllFieldCalFieldsBySourceIdForBo(scene.getLong("id"), true);
		DynamicObject template = scene.getDynamicObject("warnobjtpl");
		if (template != null) {
			// A template field whose number the scene already has is not added. For example, a
			// scene with "f1" and a template with selected "f1" and "f2" adds only "f2".
			Set<String> numbers = fields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toSet());
			// Template fields are appended after the sorted scene fields, so the combined list is
			// not sorted by seq as a whole.
			loadAllFieldCalFieldsBySourceIdForScene(template.getLong("id"), false, "warnfield").stream()
					.filter(field -> !numbers.contains(field.getFieldNumber())).forEach(fields::add);
		}
		return fields;
	}

	/**
	 * 值类型对应的控件类型
	 */
	public String getControlTypeByValueType(String valueType) {
		// Matching ignores case, e.g. "LONG" and "integer" both give the integer control; null or
		// any unmatched type gives text.
		if (DataTypeEnum.INTEGER.getDataTypeKey().equalsIgnoreCase(valueType)
				|| DataTypeEnum.LONG.getDataTypeKey().equalsIgnoreCase(valueType)) {
			return FieldControlType.INTEGER.getValue();
		} else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equalsIgnoreCase(valueType)) {
			return FieldControlType.DECIMAL.getValue();
		} else if (DataTypeEnum.BOOLEAN.getDataTypeKey().equalsIgnoreCase(valueType)) {
			return FieldControlType.CHECKBOX.getValue();
		} else if (DataTypeEnum.DATETIME.getDataTypeKey().equalsIgnoreCase(valueType)) {
			return FieldControlType.DATE_TIME.getValue();
		}
		return FieldControlType.TEXT.getValue();
	}
}
