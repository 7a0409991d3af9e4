/*
 * Turns JSON kept in the plugin's page cache and form model into field and join-entity objects for
 * an early-warning object template form. It reads the cache keys "joinEntities",
 * "originQueryFields", "changeNameQueryFieldAlias", "queryFields" and "allFieldTreeNodes".
 * getAllFieldsForCalFieldPage returns an empty list until setAllFieldsToCache has written
 * "allFieldTreeNodes". setFieldLock collects the field aliases referenced by the data filter and
 * pushes them to the custom control. All state lives in the cache and model reached through the
 * plugin passed to the constructor.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

/**
 * 提醒规则对象模板公共处理器
 *
 */
public class WarnObjTplCommonProcessor implements WarnObjTplConstants {
	public static final String CUSTOM_CONTROL = "customcontrolap";

	/**
	 * Not final because setPlugin can swap it; every view, model and cache access goes through it.
	 */
	private HRDataBaseEdit basePlugin;

	public WarnObjTplCommonProcessor(HRDataBaseEdit basePlugin) {
		this.basePlugin = basePlugin;
	}

	/**
	 * 获取所有联表
	 *
	 * @return 联表
	 */
	public List<WarnJoinEntityBo> getAllJoinEntity() {
		// Stays the immutable empty list when the cache key is absent or empty, so callers must
		// not add to the result.
		List<WarnJoinEntityBo> warnJoinEntityBos = Collections.emptyList();
		String entityStr = this.getView().getPageCache().get("joinEntities");
		if (HRStringUtils.isNotEmpty(entityStr)) {
			warnJoinEntityBos = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
		}
		return warnJoinEntityBos;
	}

	/**
	 * 获取已选中的字段
	 *
	 * @return 已选中的字段
	 */
	public List<WarnQueryFieldBo> getSelectedQueryFields(Object entityNodes) {
		// A null input yields an immutable empty list without touching the cache.
		if (entityNodes == null) {
			return Collections.emptyList();
		}
		String queryFieldsStr = this.getView().getPageCache().get("originQueryFields");
		Map<String, WarnQueryFieldBo> queryFieldMap = Collections.emptyMap();
		if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
			List<WarnQueryFieldBo> warnQueryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
			// Cached fields need distinct aliases, because Collectors.toMap throws
			// IllegalStateException on a duplicate key.
			queryFieldMap = warnQueryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
		}
		String changeNameAliasStr = this.getView().getPageCache().get("changeNameQueryFieldAlias");
		// A mutable empty default lets the contains check below run when nothing is cached.
		List<String> changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(0);
		if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
			changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
		}

		List<WarnQueryFieldBo> selectedQueryFields = Lists.newArrayListWithCapacity(10);
		// The nodes are converted by writing them to JSON and parsing them back, and only the
		// top-level list is scanned; children are not visited here.
		List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);
		for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
			// A node is taken only when it is both selected and flagged as a field.
			if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
				// Reusing the cached object keeps any properties not overwritten below; an unknown
				// alias starts from a new object.
				WarnQueryFieldBo warnQueryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
				if (warnQueryFieldBo == null) {
					warnQueryFieldBo = new WarnQueryFieldBo();
				}

				warnQueryFieldBo.setFieldName(fieldTreeNode.getName());
				// Field number is set to the alias, so the two are equal on every returned field.
				warnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
				warnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
				warnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
				warnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
				warnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
				warnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
				warnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
				warnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
				warnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
				// The flag is only ever set to true here, so a cached object already marked true
				// stays true.
				if (changeNameFieldAliasList.contains(warnQueryFieldBo.getFieldAlias())) {
					warnQueryFieldBo.setChangeShowName(true);
				}

				selectedQueryFields.add(warnQueryFieldBo);
			}
		}
		return selectedQueryFields;
	}

	/**
	 * 获取预警对象模板实体下所有字段
	 *
	 * @return 字段列表
	 */
	public List<Map<String, Object>> getAllFieldsForCalFieldPage(Object fieldNodes) {
		String allTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
		// Only a missing key is checked; setAllFieldsToCache fills it.
		if (allTreeNodeStr == null) {
			return Collections.emptyList();
		}
		List<String> selectedNodeAlias = Collections.emptyList();
		// With null input, every field comes back with isSelected false.
		if (fieldNodes != null) {
			List<FieldTreeNode> selectedNodes = JSON.parseArray(SerializationUtils.toJsonString(fieldNodes), FieldTreeNode.class);
			selectedNodeAlias = selectedNodes.stream().map(FieldTreeNode::getFieldAlias).collect(Collectors.toList());
		}

		List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
		List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allTreeNodeStr, FieldTreeNode.class);
		for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
			if (fieldTreeNode.getField()) {
				// Paths ending in ".id" are skipped: "org.id" is left out while "org.name" is
				// kept.
				if (fieldTreeNode.getFieldPath().endsWith(".id")) {
					continue;
				}

				Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
				fieldMap.put("fieldName", fieldTreeNode.getName());
				fieldMap.put("fieldNumber", fieldTreeNode.getFieldAlias());
				fieldMap.put("valueType", fieldTreeNode.getValueType());
				// Optional keys are added only when non-empty, so each map has four to six
				// entries.
				if (HRStringUtils.isNotEmpty(fieldTreeNode.getBaseDataNum())) {
					fieldMap.put("baseDataNum", fieldTreeNode.getBaseDataNum());
				}
				if (HRStringUtils.isNotEmpty(fieldTreeNode.getEnumEntityNum())) {
					fieldMap.put("enumEntityNum", fieldTreeNode.getEnumEntityNum());
				}
				fieldMap.put("isSelected", selectedNodeAlias.contains(fieldTreeNode.getFieldAlias()));


				fields.add(fieldMap);
			}
		}
		return fields;
	}

	/**
	 * 获取所有计算字段
	 *
	 * @return 计算字段
	 */
	public List<WarnCalFieldBo> getAllCalculateFields(Object calFields) {
		if (calFields == null) {
			return Collections.emptyList();
		}
		// Converts by a JSON round trip, so the input must serialize to an array of
		// calculated-field objects.
		return JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
	}

	/**
	 * 获取计算字段的所有引用字段alias
	 *
	 * @param calFields 计算字段
	 * @return 引用字段alias
	 */
	public List<String> getAllRefFieldAliasByCalField(List<WarnCalFieldBo> calFields) {
		// Each calculated field's entity references are de-duplicated only within that field, so
		// an alias used by two calculated fields appears twice. The ".id" filter applies to entity
		// references only, not to referenced calculated fields.
		List<String> refFieldAliasList = Lists.newArrayListWithCapacity(10);
		calFields.forEach(field -> {
			refFieldAliasList.addAll(
					field.getRefEntityFields().stream()
							.filter(fieldAlias -> !fieldAlias.endsWith(".id"))
							.collect(Collectors.toSet())
			);
			for (WarnCalFieldBo refCalculateField : field.getRefCalculateFields()) {
				refFieldAliasList.add(refCalculateField.getFieldNumber());
			}
		});
		return refFieldAliasList;
	}

	/**
	 * 获取所有控件引用字段Alias
	 *
	 * @return 所有控件引用字段Alias
	 */
	public Map<WarnSceneControlSceneEnum, Set<String>> getAllControlRefFieldAlias() {
		// Only the DATA_FILTER scene is filled, so the map always has exactly that one entry.
		Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(3);

		// 数据过滤
		Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
		// The model value holds the rule conditions as JSON; an empty value leaves the set empty.
		String dataFilter = (String) this.getModel().getValue("datafilter");
		if (HRStringUtils.isNotEmpty(dataFilter)) {
			RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
			// Each condition's param is matched below against the fields' HR filter param.
			List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());

			// Reads "queryFields", not the "originQueryFields" key used by getSelectedQueryFields.
			String queryFieldsStr = this.getView().getPageCache().get("queryFields");
			if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
				List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
				dataFilterRefFieldAlias.addAll(
						warnQueryFieldBoList.stream()
								.filter(warnQueryFieldBo -> paramList.contains(warnQueryFieldBo.getHRFilterParam()))
								.map(QueryFieldCommonBo::getFieldAlias)
								.collect(Collectors.toList())
				);
			}
		}
		// Put even when empty, so callers always find the key.
		refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataFilterRefFieldAlias);

		return refFieldAliasMap;
	}

	/**
	 * 将所有字段全部存入缓存
	 *
	 * @param entityAllFields 实体所有字段
	 */
	public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields) {
		// With an existing cache, new nodes are appended without checking for ones already stored,
		// and the whole list is written back.
		String allFieldTreeNodesStr = this.getView().getPageCache().get("allFieldTreeNodes");
		if (HRStringUtils.isNotEmpty(allFieldTreeNodesStr)) {
			List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
			entityAllFields.forEach(field -> this.addFieldTreeNode(field, fieldTreeNodes));
			this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
		} else {
			List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
			entityAllFields.forEach(field -> this.addFieldTreeNode(field, allFieldTreeNodes));
			this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));
		}
	}

	/**
	 * 递归收集字段节点
	 */
	private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
		// Non-field nodes are not stored but their children are still walked, and children of a
		// field node are also visited.
		if (node.getField()) {
			allFieldTreeNodes.add(node);
		}

		if (node.getChildren() != null) {
			for (FieldTreeNode child : node.getChildren()) {
				this.addFieldTreeNode(child, allFieldTreeNodes);
			}
		}
	}

	/**
	 * 设置字段锁定
	 */
	public void setFieldLock() {
		// Null means no scene is ignored.
		this.setFieldLock(null);
	}

	/**
	 * 设置字段锁定
	 */
	public void setFieldLock(List<WarnSceneControlSceneEnum> ignoreEnum) {
		Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
		Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = this.getAllControlRefFieldAlias();
		for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
			Set<String> value = entry.getValue();
			// Null sets are skipped so addAll is not called with null.
			if (value == null) {
				continue;
			}
			// Aliases of ignored scenes are left out of the union, so those fields are not sent to
			// the control.
			if (ignoreEnum != null && ignoreEnum.contains(entry.getKey())) {
				continue;
			}
			refFieldAlias.addAll(value);
		}

		// Sends the control a payload naming the method updateFilterFieldAliasList and the union
		// of referenced aliases.
		CustomControl customcontrol = this.getView().getControl(CUSTOM_CONTROL);
		Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
		dataMap.put("method", "updateFilterFieldAliasList");
		dataMap.put("filterFieldAliasList", refFieldAlias);
		customcontrol.setData(dataMap);
	}

	// 常用对象
	public IFormView getView() {
		return this.basePlugin.getView();
	}

	public IDataModel getModel() {
		// The model comes from the plugin's current view, so it follows setPlugin.
		return this.basePlugin.getView().getModel();
	}

	public IPageCache getPageCache() {
		return this.basePlugin.getPageCache();
	}

	public HRDataBaseEdit getPlugin() {
		return basePlugin;
	}

	/**
	 * Every later view, model and cache call then uses the new plugin.
	 */
	public void setPlugin(HRDataBaseEdit plugin) {
		this.basePlugin = plugin;
	}
}
