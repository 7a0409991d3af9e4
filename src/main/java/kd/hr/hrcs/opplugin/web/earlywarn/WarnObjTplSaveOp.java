/*
 * Save-operation plugin that runs for each saved template or scene when the transaction begins. It
 * first gives the entity an id if it has none, then writes the JSON lists sent as operation
 * variables. Join entities and relations are stored as JSON text on the entity. Query fields are
 * rebuilt as entry rows. Calculated fields are replaced as separate hrcs_warncalfield records
 * keyed by the entity id.
 */
package kd.hr.hrcs.opplugin.web.earlywarn;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警对象模板（及预警场景）保存操作：把表单作为操作变量传来的关联实体、实体关联关系、查询字段和计算字段
 * 存到 WarnObjTplService、WarnCalcFieldService 读取的位置。没有传来的变量不改动已存的内容。
 */
public class WarnObjTplSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject dataEntity : e.getDataEntities()) {
			// The id is assigned before saveLists because the calculated-field records use it as
			// sourceid; without it they would be written with sourceid 0.
			if (dataEntity.getLong("id") == 0L) {
				dataEntity.set("id", ORM.create().genLongId(dataEntity.getDataEntityType().getName()));
			}
			saveLists(dataEntity);
		}
	}

	private void saveLists(DynamicObject dataEntity) {
		// The options belong to the whole operation, so when several entities are saved each gets
		// the same lists.
		String joinEntities = getOption().getVariableValue("joinEntities");
		if (joinEntities != null) {
			// Stored exactly as the JSON text received, without parsing.
			dataEntity.set("joinentities", joinEntities);
		}
		String entityRelations = getOption().getVariableValue("entityRelations");
		if (entityRelations != null) {
			dataEntity.set("entityrelations", entityRelations);
		}
		String queryFields = getOption().getVariableValue("queryFields");
		if (queryFields != null) {
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("queryfieldentry");
			// Clearing first makes the entry a full replacement; "[]" leaves it empty.
			rows.clear();
			for (WarnQueryFieldBo field : JSON.parseArray(queryFields, WarnQueryFieldBo.class)) {
				DynamicObject row = rows.addNew();
				row.set("fieldalias", field.getFieldAlias());
				row.set("fieldnumber", field.getFieldNumber());
				// Only the locale value of the name is stored, not the whole multi-language value;
				// a null name stores null.
				row.set("fieldname", field.getFieldName() == null ? null : field.getFieldName().getLocaleValue());
				row.set("entitynumber", field.getEntityNumber());
				row.set("entityname", field.getEntityName());
				row.set("fieldpath", field.getFieldPath());
				row.set("valuetype", field.getValueType());
				row.set("complextype", field.getComplexType());
				row.set("controltype", field.getControlType());
				row.set("basedatanum", field.getBaseDataNum());
				row.set("basedataidtype", field.getBaseDataIdType());
				row.set("virtualentityfield", field.isVirtualEntityField());
				row.set("changeshowname", field.isChangeShowName());
			}
		}
		String calculateFields = getOption().getVariableValue("calculateFields");
		if (calculateFields != null) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warncalfield");
			// This entity's old records are deleted before the new ones are saved one at a time,
			// so the records match the list; "[]" removes them all.
			helper.deleteByFilter(new QFilter[] {new QFilter("sourceid", "=", dataEntity.getLong("id"))});
			for (WarnCalFieldBo field : JSON.parseArray(calculateFields, WarnCalFieldBo.class)) {
				DynamicObject row = helper.generateEmptyDynamicObject();
				row.set("sourceid", dataEntity.getLong("id"));
				row.set("number", field.getFieldNumber());
				row.set("name", field.getFieldName());
				row.set("valuetype", field.getValueType());
				row.set("controltype", field.getControlType());
				row.set("confway", field.getConfWay());
				row.set("serviceclass", field.getServiceClass());
				row.set("expr", field.getExpr());
				row.set("viewexpr", field.getViewExpr());
				row.set("type", field.getType());
				row.set("calmethod", field.getCalMethod());
				row.set("selected", field.getSelected());
				// The field's index becomes seq, and its order becomes calorder.
				row.set("seq", field.getIndex());
				row.set("calorder", field.getOrder());
				// Both reference lists are stored as JSON text.
				row.set("refentityfields", JSON.toJSONString(field.getRefEntityFields()));
				row.set("refcalfields", JSON.toJSONString(field.getRefCalculateFields()));
				helper.saveOne(row);
			}
		}
	}
}
