/*
 * Converts warning-object pieces into the common complex-object query model.
 * transferToComplexObjContext builds a preview query context from join entities, query fields,
 * relations, calculated fields and filters, using the two list helpers for widening copies.
 * reverseEntityRelationBos turns common relations back into the warning type.
 */
package kd.hr.hrcs.common.util.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警对象与复杂对象查询模型之间的转换
 */
public class WarnComplexObjTransferUtil {

	private WarnComplexObjTransferUtil() {
	}

	/**
	 * 预览查询的上下文；没有关联实体时为 null
	 */
	public static HRComplexObjContext transferToComplexObjContext(List<WarnJoinEntityBo> joinEntities,
			List<WarnQueryFieldBo> queryFields, List<WarnEntityRelationBo> entityRelations, List<WarnCalFieldBo> calFields,
			List<QFilter> filters) {
		// With no join entity there is nothing to query, so the caller gets null instead of an
		// empty context and must check for it.
		if (joinEntities == null || joinEntities.isEmpty()) {
			return null;
		}
		HRComplexObjContext context = new HRComplexObjContext();
		context.setJoinEntities(transferJoinEntityBos(joinEntities));
		context.setQueryFields(transferQueryFieldBos(queryFields));
		// Null lists become empty lists. Relations are copied into a new list, calFields is passed
		// as given, and filters may stay null.
		context.setEntityRelations(entityRelations == null ? new ArrayList<>() : new ArrayList<>(entityRelations));
		context.setCalculateFields(calFields == null ? new ArrayList<>() : calFields);
		context.setFilters(filters);
		return context;
	}

	public static List<WarnEntityRelationBo> reverseEntityRelationBos(List<EntityRelationCommonBo> entityRelations) {
		// Converts by writing the list to JSON text and parsing it back as the warning type, so
		// only what the JSON carries reaches the new objects.
		return JSON.parseArray(JSON.toJSONString(entityRelations), WarnEntityRelationBo.class);
	}

	public static List<JoinEntityCommonBo> transferJoinEntityBos(List<WarnJoinEntityBo> joinEntities) {
		// Returns a new list typed as the common class that holds the same element objects; null
		// gives an empty list.
		return joinEntities == null ? new ArrayList<>() : new ArrayList<>(joinEntities);
	}

	public static List<QueryFieldCommonBo> transferQueryFieldBos(List<WarnQueryFieldBo> queryFields) {
		return queryFields == null ? new ArrayList<>() : new ArrayList<>(queryFields);
	}
}
