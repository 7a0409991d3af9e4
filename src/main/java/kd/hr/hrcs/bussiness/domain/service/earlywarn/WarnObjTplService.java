/*
 * Reads warning-object template and scene records through HRBaseServiceHelper and turns them into
 * business objects. The JSON text fields joinentities and entityrelations are parsed into lists,
 * and the queryfieldentry rows become query fields. The package-level helpers loadById, parseList
 * and toQueryFields are also called by WarningSceneService, which passes scene records through the
 * same parsing. The field aliases used by a template's scenes are gathered once per template id
 * into a static cache. That cached set is served until removeRefByFieldAliasCache drops the entry,
 * so scene changes made before then are not seen.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnObjTplBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警对象模板服务。
 * 模板与场景记录的存储：关联实体 joinentities、实体关联关系 entityrelations 为 JSON 文本字段，
 * 查询字段为分录 queryfieldentry（每个字段一行）。
 */
public class WarnObjTplService {

	/**
	 * Source tags written into parsed entities and relations; parseList compares them to decide
	 * which rows stored in a scene are template-owned.
	 */
	static final String SOURCE_TPL = "warnobjtpl";
	static final String SOURCE_SCENE = "warnscene";
	static final String TPL_ENTITY = "hrcs_warnobjtpl";
	static final String SCENE_ENTITY = "hrcs_warnscene";

	/**
	 * Shared instance returned by getInstance; the class keeps no instance state, only the static
	 * alias cache.
	 */
	private static final WarnObjTplService INSTANCE = new WarnObjTplService();

	/** 模板id -> 基于该模板的场景用到的字段别名 */
	private static final Map<Long, Set<String>> REF_FIELD_ALIAS_CACHE = new ConcurrentHashMap<>();

	public static WarnObjTplService getInstance() {
		return INSTANCE;
	}

	/**
	 * A null id makes loadById return null, which parseList turns into an empty list; otherwise
	 * every entity is tagged warnobjtpl with the template's pk.
	 */
	public List<WarnJoinEntityBo> queryAndAssembleJoinEntities(Long templateId) {
		return parseList(loadById(TPL_ENTITY, templateId), "joinentities", WarnJoinEntityBo.class, SOURCE_TPL);
	}

	public List<WarnQueryFieldBo> queryAndAssembleQueryFields(Long templateId) {
		return toQueryFields(loadById(TPL_ENTITY, templateId));
	}

	public List<WarnEntityRelationBo> queryAndAssembleEntityRelations(Long templateId) {
		return parseList(loadById(TPL_ENTITY, templateId), "entityrelations", WarnEntityRelationBo.class, SOURCE_TPL);
	}

	/**
	 * 模板是否被预警场景引用
	 */
	public boolean isWarnObjRefByScene(Long templateId) {
		// A null id answers false without querying; otherwise checks whether any scene row has
		// warnobjtpl equal to the id.
		return templateId != null && new HRBaseServiceHelper(SCENE_ENTITY).isExists(new QFilter("warnobjtpl", "=", templateId));
	}

	/**
	 * 基于该模板的场景用到的字段别名（查询字段和选中的计算字段及其引用的字段），按模板缓存
	 */
	public Set<String> getRefByFieldAliasCollection(Long templateId) {
		// A null id gets a fresh empty set and never reaches the cache, since ConcurrentHashMap
		// rejects null keys.
		if (templateId == null) {
			return new HashSet<>();
		}
		// The loader runs once per template id, and its result is stored even when empty, so a
		// template without scenes caches an empty set.
		Set<String> aliases = REF_FIELD_ALIAS_CACHE.computeIfAbsent(templateId, id -> {
			Set<String> refAliases = new HashSet<>();
			DynamicObject[] scenes = new HRBaseServiceHelper(SCENE_ENTITY).loadDynamicObjectArray(
					new QFilter[] {new QFilter("warnobjtpl", "=", id)});
			for (DynamicObject scene : scenes) {
				// Every query-field row of the scene contributes its alias, while calculated
				// fields are loaded with unselected ones included and filtered below.
				toQueryFields(scene).forEach(field -> refAliases.add(field.getFieldAlias()));
				for (WarnCalFieldBo calField : WarnCalcFieldService.getInstance()
						.loadAllFieldCalFieldsBySourceIdForBo(scene.getLong("id"), true)) {
					// Only a selected calculated field adds its own number and the entity-field
					// aliases it references; unselected ones add nothing.
					if (calField.getSelected()) {
						refAliases.add(calField.getFieldNumber());
						refAliases.addAll(calField.getRefEntityFields());
					}
				}
			}
			return refAliases;
		});
		// Returns a copy so callers can change their set without altering the cached one.
		return new HashSet<>(aliases);
	}

	public void removeRefByFieldAliasCache(long templateId) {
		// The next getRefByFieldAliasCollection call for this id queries the scenes again; the
		// long is boxed to Long to match the key type.
		REF_FIELD_ALIAS_CACHE.remove(templateId);
	}

	/**
	 * 场景可选的预警对象模板
	 *
	 * @param enable 启用状态，"1" 为已启用
	 */
	public List<WarnObjTplBo> queryFields(String enable) {
		List<WarnObjTplBo> templates = new ArrayList<>();
		// Loads only id, number and name of templates whose enable equals the given value, e.g.
		// "1" for enabled ones.
		for (DynamicObject dy : new HRBaseServiceHelper(TPL_ENTITY).query("id,number,name",
				new QFilter[] {new QFilter("enable", "=", enable)})) {
			WarnObjTplBo bo = new WarnObjTplBo();
			bo.setId(dy.getString("id"));
			bo.setNumber(dy.getString("number"));
			bo.setName(dy.getString("name"));
			templates.add(bo);
		}
		return templates;
	}

	static DynamicObject loadById(String entityNumber, Object id) {
		// A null id gives null without a query; otherwise loads the single record matching the id.
		return id == null ? null : new HRBaseServiceHelper(entityNumber).loadDynamicObject(new QFilter("id", "=", id));
	}

	/**
	 * 读记录的 JSON 文本字段，并标记来源
	 */
	static <T> List<T> parseList(DynamicObject dy, String field, Class<T> clazz, String source) {
		List<T> list = new ArrayList<>();
		// A null record or an empty field returns the empty list.
		String json = dy == null ? null : dy.getString(field);
		if (HRStringUtils.isEmpty(json)) {
			return list;
		}
		// The record's pk as text, e.g. 42 becomes "42", is stamped on every kept entity or
		// relation.
		String sourceId = String.valueOf(dy.getPkValue());
		for (T bo : JSON.parseArray(json, clazz)) {
			// Only join entities and relations are tagged or filtered; items of any other class
			// are added unchanged.
			if (bo instanceof WarnJoinEntityBo) {
				WarnJoinEntityBo entity = (WarnJoinEntityBo) bo;
				// 场景记录只取场景自己的实体，模板的实体从模板读取
				if (SOURCE_SCENE.equals(source) && SOURCE_TPL.equals(entity.getSource())) {
					continue;
				}
				entity.setSource(source);
				entity.setSourceId(sourceId);
			} else if (bo instanceof WarnEntityRelationBo) {
				WarnEntityRelationBo relation = (WarnEntityRelationBo) bo;
				// Relations follow the same rule as entities: template-tagged ones are skipped
				// when parsing a scene.
				if (SOURCE_SCENE.equals(source) && SOURCE_TPL.equals(relation.getSource())) {
					continue;
				}
				relation.setSource(source);
				relation.setSourceId(sourceId);
			}
			list.add(bo);
		}
		return list;
	}

	/**
	 * 读记录的查询字段分录
	 */
	static List<WarnQueryFieldBo> toQueryFields(DynamicObject dy) {
		List<WarnQueryFieldBo> fields = new ArrayList<>();
		// A null record or a missing entry collection gives an empty list.
		if (dy == null || dy.getDynamicObjectCollection("queryfieldentry") == null) {
			return fields;
		}
		for (DynamicObject row : dy.getDynamicObjectCollection("queryfieldentry")) {
			WarnQueryFieldBo field = new WarnQueryFieldBo();
			field.setFieldAlias(row.getString("fieldalias"));
			field.setFieldNumber(row.getString("fieldnumber"));
			// The stored plain name is wrapped in a LocaleString.
			field.setFieldName(new LocaleString(row.getString("fieldname")));
			field.setEntityNumber(row.getString("entitynumber"));
			field.setEntityName(row.getString("entityname"));
			field.setFieldPath(row.getString("fieldpath"));
			field.setValueType(row.getString("valuetype"));
			field.setComplexType(row.getString("complextype"));
			field.setControlType(row.getString("controltype"));
			field.setBaseDataNum(row.getString("basedatanum"));
			field.setBaseDataIdType(row.getString("basedataidtype"));
			field.setVirtualEntityField(row.getBoolean("virtualentityfield"));
			field.setChangeShowName(row.getBoolean("changeshowname"));
			// Every field gets the owning record's pk as sourceId, whether the record is a
			// template or a scene.
			field.setSourceId(String.valueOf(dy.getPkValue()));
			fields.add(field);
		}
		return fields;
	}
}
