/*
 * Assembles a scene's full view from its template and its own record. Join entities and relations
 * are the template's list, read afresh by template id, followed by the scene's own;
 * WarnObjTplService.parseList drops template-tagged items stored in the scene. Query fields come
 * only from the scene's entry rows. The class also checks whether schemes reference a scene,
 * filters saved query-field rows by alias, and fills combo fields with options from entity
 * metadata.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警场景服务：场景的实体和关联关系是所选模板的加上场景自己添加的，查询字段是场景选中的
 */
public class WarningSceneService {

	private static final WarningSceneService INSTANCE = new WarningSceneService();

	public static WarningSceneService getInstance() {
		return INSTANCE;
	}

	/**
	 * Template entities come first, then the scene's own; no de-duplication is done between them.
	 */
	public List<WarnJoinEntityBo> queryAllJoinEntitiesAndAssemble(DynamicObject scene) {
		List<WarnJoinEntityBo> joinEntities = new ArrayList<>();
		// When the scene has no template, only the scene's own entities are returned.
		DynamicObject template = scene.getDynamicObject("warnobjtpl");
		if (template != null) {
			joinEntities.addAll(WarnObjTplService.getInstance().queryAndAssembleJoinEntities(template.getLong("id")));
		}
		joinEntities.addAll(WarnObjTplService.parseList(scene, "joinentities", WarnJoinEntityBo.class,
				WarnObjTplService.SOURCE_SCENE));
		return joinEntities;
	}

	public List<WarnQueryFieldBo> queryWarnQueryFieldsAndAssemble(DynamicObject scene) {
		return WarnObjTplService.toQueryFields(scene);
	}

	public List<WarnEntityRelationBo> queryAllEntityRelationsAndAssemble(DynamicObject scene) {
		List<WarnEntityRelationBo> relations = new ArrayList<>();
		DynamicObject template = scene.getDynamicObject("warnobjtpl");
		if (template != null) {
			// The template is reloaded by id rather than read from the referenced object, so its
			// stored JSON text is parsed.
			relations.addAll(WarnObjTplService.getInstance().queryAndAssembleEntityRelations(template.getLong("id")));
		}
		relations.addAll(WarnObjTplService.parseList(scene, "entityrelations", WarnEntityRelationBo.class,
				WarnObjTplService.SOURCE_SCENE));
		return relations;
	}

	/**
	 * 场景是否被预警方案引用
	 */
	public boolean isWarnObjRefByScheme(Object scenePk) {
		// A null pk answers false without querying.
		return scenePk != null && new HRBaseServiceHelper("hrcs_warnscheme").isExists(new QFilter("warnscene", "=", scenePk));
	}

	/**
	 * 场景保存的查询字段分录行中别名在给定集合中的行
	 */
	public DynamicObject[] loadSceneQueryFieldsByFieldAlias(Long sceneId, Set<String> fieldAliases) {
		// A null id or a missing record gives an empty array.
		DynamicObject scene = WarnObjTplService.loadById(WarnObjTplService.SCENE_ENTITY, sceneId);
		if (scene == null || scene.getDynamicObjectCollection("queryfieldentry") == null) {
			return new DynamicObject[0];
		}
		// Keeps the rows whose alias is in the set; fieldAliases must not be null.
		return scene.getDynamicObjectCollection("queryfieldentry").stream()
				.filter(row -> fieldAliases.contains(row.getString("fieldalias"))).toArray(DynamicObject[]::new);
	}

	/**
	 * 给下拉字段带上实体元数据中的下拉项（value, name）
	 */
	public void setQueryFieldEnumComboItems(List<WarnQueryFieldBo> queryFields) {
		for (WarnQueryFieldBo field : queryFields) {
			// Only fields with the combo control type are touched; all others keep their values.
			if (!FieldControlType.COMBO.getValue().equals(field.getControlType())) {
				continue;
			}
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(field.getEntityNumber());
			// An unknown entity, or a path that is not a combo property, leaves the field's combo
			// items unchanged.
			IDataEntityProperty property = entityType == null ? null : entityType.getProperty(field.getFieldPath());
			if (!(property instanceof ComboProp)) {
				continue;
			}
			List<Map<String, Object>> items = new ArrayList<>();
			for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
				Map<String, Object> comboItem = new HashMap<>(2);
				comboItem.put("value", item.getValue());
				// Falls back to the value when an item has no name, e.g. value "1" without a name
				// gives name "1".
				comboItem.put("name", item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
				items.add(comboItem);
			}
			// Replaces any combo items the field already had.
			field.setComboItems(items);
		}
	}
}
