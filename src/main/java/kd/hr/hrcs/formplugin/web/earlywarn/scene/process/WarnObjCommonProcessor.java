/*
 * Works out which query fields the user picked from an entity field tree, and which field aliases
 * are still in use by the early-warning scene's data filter, common conditions, person-range
 * entries, linked schemes and message configurations. State comes from page cache keys and from
 * the form model values "datafilter", "commoncondition" and the "rcrelationentryentity" entry.
 * setAllFieldsToCache writes "allFieldTreeNodes", and the other cache keys are only read here.
 * getAllControlRefFieldAlias collects every referenced alias per control type, and setFieldLock
 * sends their union to a custom control. getControlRefFieldAlias does the same but only for
 * aliases that are about to be removed. All view, model and cache access goes through getView,
 * getModel and getPageCache, which pick whichever host plugin was supplied.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

/**
 * 预警场景-预警对象公共处理类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjCommonProcessor implements WarningSceneConstants, WarnSceneFieldConstants {

    /**
     * Key of the custom control on the form that setFieldLock sends the referenced alias list to.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * Host used when non-null; it takes precedence over basePlugin in getView, getModel and
     * getPageCache, and setPlugin can replace it later.
     */
    private WarnSceneCommonEdit plugin;
    /**
     * Fallback host, consulted only while plugin is null; one of the two must be set before any
     * accessor is called.
     */
    private HRDataBaseEdit basePlugin;

    public WarnObjCommonProcessor(WarnSceneCommonEdit plugin) {
        this.plugin = plugin;
    }

    public WarnObjCommonProcessor(HRDataBaseEdit basePlugin) {
        this.basePlugin = basePlugin;
    }

    /**
     * 获取缓存的关联实体
     */
    public List<WarnJoinEntityBo> getAllJoinEntity() {
        // When the cache key is missing or empty this returns an immutable empty list, so callers
        // must not add to the result in that case.
        List<WarnJoinEntityBo> warnJoinEntityBos = Collections.emptyList();
        String entityStr = getView().getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(entityStr)) {
            warnJoinEntityBos = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        }
        return warnJoinEntityBos;
    }

    /**
     * 获取前端选中的字段, 是对象模型树转换过来的
     *
     * @param entityNodes 对象模型树(实体树)选中的字段的节点
     * @return 选中的查询字段
     */
    public List<WarnQueryFieldBo> getSelectedQueryFields(Object entityNodes) {
        // Null input returns an immutable empty list without reading the page cache.
        if (entityNodes == null) {
            return Collections.emptyList();
        }
        // 缓存的查询字段
        String queryFieldsStr = getView().getPageCache().get("originQueryFields");
        Map<String, WarnQueryFieldBo> queryFieldMap = Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> warnQueryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Cached fields are indexed by alias for reuse below; Collectors.toMap throws
            // IllegalStateException if two cached fields share an alias.
            queryFieldMap = warnQueryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }

        // 缓存的修改过显示名称的字段别名
        String changeNameAliasStr = getView().getPageCache().get("changeNameQueryFieldAlias");
        // With no renamed aliases cached, the list stays empty and the contains check below is
        // simply false for every field.
        List<String> changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
            changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
        }

        List<WarnQueryFieldBo> selectedQueryFields = Lists.newArrayListWithCapacity(10);
        // 转化为bean，此时是FieldTreeNode
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);
        // 重新组装FieldTreeNode，最终为WarnQueryFieldBoList
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // Only nodes that are both selected and real fields are kept; entity or group nodes
            // are skipped even when selected.
            if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
                // 已缓存过的字段直接复用缓存对象，否则新建
                WarnQueryFieldBo warnQueryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
                if (warnQueryFieldBo == null) {
                    warnQueryFieldBo = new WarnQueryFieldBo();
                }
                warnQueryFieldBo.setFieldName(fieldTreeNode.getName());
                // The field number is filled with the alias, so both properties end up holding the
                // same value.
                warnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                warnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());

                warnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                warnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                warnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                warnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                warnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                warnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());

                // 是否修改过显示名称
                if (changeNameFieldAliasList.contains(warnQueryFieldBo.getFieldAlias())) {
                    // The flag is only ever set to true here, so a reused cached bean that already
                    // had it set keeps it.
                    warnQueryFieldBo.setChangeShowName(true);
                }

                selectedQueryFields.add(warnQueryFieldBo);
            }
        }
        return selectedQueryFields;
    }

    /**
     * 根据对象模型树字段及缓存的字段获取名称编码(别名)
     *
     * @param fieldNodes 对象模型树已选中的字段节点
     * @return List<键: fieldName,fieldNumber,value: 具体值>
     */
    public List<Map<String, Object>> getAllFieldsForCalFieldPage(Object fieldNodes) {
        // Returns an empty list when setAllFieldsToCache has never stored "allFieldTreeNodes".
        String allTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (allTreeNodeStr == null) {
            return Collections.emptyList();
        }

        // 界面树选中的字段节点
        List<String> selectedNodeAlias = Collections.emptyList();
        // With null input every returned entry gets isSelected false, because the alias list stays
        // empty.
        if (fieldNodes != null) {
            List<FieldTreeNode> selectedNodes = JSON.parseArray(SerializationUtils.toJsonString(fieldNodes), FieldTreeNode.class);
            selectedNodeAlias = selectedNodes.stream().map(FieldTreeNode::getFieldAlias).collect(Collectors.toList());
        }

        // 返回前端的结果
        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);

        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allTreeNodeStr, FieldTreeNode.class);
        // Entries whose path ends in ".id" are left out; for example "org.name" is returned and
        // "org.id" is not.
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            // 非字段 或者 id结尾的字段不需要
            if (fieldTreeNode.getField() && !fieldTreeNode.getFieldPath().endsWith(".id")) {
                // Each map carries fieldName, fieldNumber, valueType and isSelected, plus
                // baseDataNum and enumEntityNum only when those are non-empty, so it has at most
                // six keys.
                Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
                fieldMap.put("fieldName", fieldTreeNode.getName());
                fieldMap.put("fieldNumber", fieldTreeNode.getFieldAlias());
                fieldMap.put("valueType", fieldTreeNode.getValueType());
                // 基础资料编码
                if (HRStringUtils.isNotEmpty(fieldTreeNode.getBaseDataNum())) {
                    fieldMap.put("baseDataNum", fieldTreeNode.getBaseDataNum());
                }
                // 枚举编码
                if (HRStringUtils.isNotEmpty(fieldTreeNode.getEnumEntityNum())) {
                    fieldMap.put("enumEntityNum", fieldTreeNode.getEnumEntityNum());
                }
                // 是否选中
                fieldMap.put("isSelected", selectedNodeAlias.contains(fieldTreeNode.getFieldAlias()));

                fields.add(fieldMap);
            }
        }
        return fields;
    }

    /**
     * 获取所有的计算字段
     */
    public List<WarnCalFieldBo> getAllCalculateFields(Object calFields) {
        // Null input gives an immutable empty list; otherwise the value goes through a JSON round
        // trip into typed beans.
        if (calFields == null) {
            return Collections.emptyList();
        }
        return JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
    }

    /**
     * 根据计算字段获取所有引用的实体字段的别名: 包含引用的计算字段
     */
    public List<String> getAllRefFieldAliasByCalField(List<WarnCalFieldBo> calFields) {
        // Aliases are de-duplicated only within one calculated field. If two calculated fields
        // both reference "emp.name", it appears twice in the result.
        List<String> refFieldAliasList = Lists.newArrayListWithCapacity(10);
        // Both reference lists of each calculated field are dereferenced directly, so neither may
        // be null.
        calFields.forEach(field -> {
            // 引用的实体字段
            refFieldAliasList.addAll(field.getRefEntityFields().stream()
                    .filter(fieldAlias -> !fieldAlias.endsWith(".id"))
                    .collect(Collectors.toSet()));
            // 引用的计算字段
            for (WarnCalFieldBo refCalculateField : field.getRefCalculateFields()) {
                // Referenced calculated fields contribute their field number, and the ".id" filter
                // is not applied to them.
                refFieldAliasList.add(refCalculateField.getFieldNumber());
            }
        });

        return refFieldAliasList;
    }

    /**
     * 获取删除的字段中被常规条件引用的字段别名
     */
    public Set<String> getDelCommonConditionRefFieldAlias(String commonConditionStr, Set<String> fieldAlias) {
        // 常规条件
        List<WarnCommonConditionBo> conditionBos = Collections.emptyList();
        // A missing or empty condition string leaves the list empty, and the result is then an
        // empty set.
        if (HRStringUtils.isNotEmpty(commonConditionStr)) {
            conditionBos = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
        }

        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnCommonConditionBo conditionBo : conditionBos) {
            String source = conditionBo.getSource();
            // 来源为预警对象
            if ("warnObject".equals(source)) {
                // Only conditions whose source is "warnObject" hold a field alias in ruleValue.
                // For example, ruleValue "emp.name" with fieldAlias {"emp.name","emp.no"} adds
                // "emp.name".
                String ruleValue = conditionBo.getRuleValue();
                // 若是删掉的字段集合中存在，就需要返回
                if (HRStringUtils.isNotEmpty(ruleValue) && fieldAlias.contains(ruleValue)) {
                    refFieldAlias.add(ruleValue);
                }
            }
        }
        return refFieldAlias;
    }

    /**
     * 获取删除的字段中被通用控件引用的字段
     */
    @SuppressWarnings("unchecked")
    public Map<WarnSceneControlSceneEnum, Set<String>> getControlRefFieldAlias(Set<String> schemeNames, Set<String> fieldAlias,
                                                                               Set<WarnQueryFieldBo> delWarnQueryFieldBos) {
        // The returned map always has DATA_FILTER, COMMON_CONDITION and MSG_SCHEME.
        // RC_RELATION_SCHEME is present only when the scene has schemes, and RC_RELATION_SCENE
        // only when the entry collection is non-null.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(4);
        // 被数据过滤引用的字段
        Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
        // The data filter is stored on the model as a JSON string of a RuleConditionInfo.
        String dataFilter = (String) getModel().getValue("datafilter");
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            // A deleted field counts as used by the filter when its getHRFilterParam value equals
            // the param of any filter condition.
            List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());
            dataFilterRefFieldAlias.addAll(delWarnQueryFieldBos.stream()
                    .filter(warnQueryFieldBo -> paramList.contains(warnQueryFieldBo.getHRFilterParam()))
                    .map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toList()));
        }
        refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataFilterRefFieldAlias);

        // 被常规条件引用的字段
        refFieldAliasMap.put(WarnSceneControlSceneEnum.COMMON_CONDITION,
                getDelCommonConditionRefFieldAlias((String) getModel().getValue("commoncondition"), fieldAlias));

        // Schemes are found by matching their warnscene value to this scene's primary key.
        Object scenePkValue = ((BaseModel) getModel()).getPKValue();
        // 当前预警场景关联的方案
        Map<Long, String> schemeMap = Maps.newHashMapWithExpectedSize(16);

        // Loads id and name of every scheme bound to this scene, so that referencing scheme ids
        // can later be turned into names.
        DataSet dataSet = new HRBaseServiceHelper("hrcs_warnscheme").queryDataSet("WarnObjCommonProcessor.getAllControlRefFieldAlias_query", "id,name",
                new QFilter[] {new QFilter("warnscene", "=", scenePkValue)});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            schemeMap.put(row.getLong("id"), row.getString("name"));
        }
        // The data set is closed only after full iteration; an exception inside the loop would
        // skip this close.
        dataSet.close();


        // 被消息方案、人员范围引用的字段
        Set<Long> schemeIds = schemeMap.keySet();
        // Collects ids of schemes that use a deleted alias. The person-range query and
        // getDelMsgRefFieldAlias both fill it, and it is then mapped to names for the caller.
        Set<Long> refSchemeIds = Sets.newHashSetWithExpectedSize(schemeIds.size());
        // 被人员范围引用的字段
        if (null != schemeIds && schemeIds.size() > 0) {
            // This block runs only when the scene has at least one scheme; keySet is never null,
            // so the null test always passes.
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            String sql = "select fid,fuser from t_hrcs_rcrelation where fid in (%s)";
            // Ids are Longs joined as numeric literals, so {11, 12} becomes "fid in (11,12)"; the
            // query runs directly on the "hmp" route.
            DataSet rcRelationDataSet = DB.queryDataSet("WarnObjCommonProcessor.getRcRelation_query", new DBRoute("hmp"), String.format(sql,
                    schemeIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
            while (rcRelationDataSet.hasNext()) {
                Row row = rcRelationDataSet.next();
                String userAlias = row.getString("fuser");
                // Only person-range rows whose user alias is among the aliases being removed mark
                // a field and its scheme.
                if (fieldAlias.contains(userAlias)) {
                    fieldList.add(userAlias);
                    refSchemeIds.add(row.getLong("fid"));
                }
            }
            rcRelationDataSet.close();
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, fieldList);
        }

        // 被消息方案引用的字段
        refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCHEME, getDelMsgRefFieldAlias(schemeIds, refSchemeIds, fieldAlias));

        // 得到方案名称
        for (Map.Entry<Long, String> entryMap : schemeMap.entrySet()) {
            // refSchemeIds now holds hits from both person ranges and message configs.
            // getDelMsgRefFieldAlias has also removed its matched aliases from fieldAlias, so the
            // scene-level person-range check below only tests aliases that no message config
            // matched.
            if (refSchemeIds.contains(entryMap.getKey())) {
                schemeNames.add(entryMap.getValue());
            }
        }

        // 人员范围
        DynamicObjectCollection detailEntry = getModel().getDataEntity(true)
                .getDynamicObjectCollection("rcrelationentryentity");
        // Scene-level person-range rows are checked against whatever remains of fieldAlias after
        // the message-config pass.
        if (detailEntry != null) {
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            fieldList.addAll(detailEntry.stream().filter(e -> fieldAlias.contains(e.getString("rcuser")))
                    .map(m -> m.getString("rcuser")).collect(Collectors.toSet()));
            // RC_RELATION_SCENE holds the distinct rcuser values that are in the deleted set.
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCENE, fieldList);
        }
        return refFieldAliasMap;
    }

    /**
     * 获取消息方案引用到的字段并返回
     *
     * @param schemeIds    方案id
     * @param refSchemeIds 引用到的方案id
     * @param fieldAlias   被判断引用的字段别名
     */
    public Set<String> getDelMsgRefFieldAlias(Set<Long> schemeIds, Set<Long> refSchemeIds, Set<String> fieldAlias) {
        // 被消息方案引用的查询字段集合
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        // One builder is reused for every row and cleared at the start of each iteration.
        StringBuilder sourceKey = new StringBuilder();
        DataSet msgConfDataSet = new HRBaseServiceHelper("hrcs_warnmsgconf").queryDataSet(
                "WarnObjCommonProcessor.getMsgRefFieldAlias_query2",
                "msgtitle,msgmain,msgtabletitle,msgconclusion,sourceid",
                new QFilter[] {new QFilter("sourceid", "in", schemeIds)});
        while (msgConfDataSet.hasNext()) {
            Row row = msgConfDataSet.next();
            sourceKey.setLength(0);
            // Title, body, table title and conclusion are concatenated into one search text; a
            // null column appends the literal "null".
            sourceKey.append(row.getString(0)).append(row.getString(1)).append(row.getString(2)).append(row.getString(3));
            // Because "[#alias]" contains "#alias", a match comes down to the text containing "#"
            // followed by the alias as a substring. For example, body "Hi [#emp.name]" matches
            // alias "emp.name".
            Set<String> matches = fieldAlias.stream().filter(alias -> {
                String key = "[#" + alias + "]";
                String key2 = "#" + alias;
                return sourceKey.toString().contains(key) || sourceKey.toString().contains(key2);
            }).collect(Collectors.toSet());
            if (!matches.isEmpty()) {
                // Matched aliases are removed from the caller's set, so each alias is reported
                // once, later rows test only the rest, and the caller sees the reduced set
                // afterwards.
                fieldAlias.removeAll(matches);
                result.addAll(matches);
                // Column 4 is sourceid, the id of the scheme that owns this message config.
                refSchemeIds.add(row.getLong(4));
            }
        }
        // The data set is closed only after the loop completes normally.
        msgConfDataSet.close();
        return result;
    }

    /**
     * 获取 数据过滤、方案、消息方案、常规条件、人员范围 引用到字段，组成Map
     */
    @SuppressWarnings("unchecked")
    public Map<WarnSceneControlSceneEnum, Set<String>> getAllControlRefFieldAlias(Set<String> schemeNames) {
        // Unlike getControlRefFieldAlias, this is not limited to a deleted set; it reports every
        // alias that each control refers to.
        Map<WarnSceneControlSceneEnum, Set<String>> refFieldAliasMap = Maps.newHashMapWithExpectedSize(4);
        // 被数据过滤引用的字段
        Set<String> dataFilterRefFieldAlias = Sets.newHashSetWithExpectedSize(16);
        String dataFilter = (String) getModel().getValue("datafilter");
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());

            // Filter params are matched against both the cached query fields and the cached
            // query-object template fields, and the hits from both are unioned.
            String queryFieldsStr = getView().getPageCache().get("queryFields");
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
                dataFilterRefFieldAlias.addAll(warnQueryFieldBoList.stream()
                        .filter(warnQueryFieldBo -> paramList.contains(warnQueryFieldBo.getHRFilterParam()))
                        .map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toList()));
            }

            // 缓存的查询对象字段
            String queryObjTplFieldsStr = getView().getPageCache().get("queryObjTplFields");
            if (HRStringUtils.isNotEmpty(queryObjTplFieldsStr)) {
                List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryObjTplFieldsStr, WarnQueryFieldBo.class);
                dataFilterRefFieldAlias.addAll(warnQueryFieldBoList.stream()
                        .filter(warnQueryFieldBo -> paramList.contains(warnQueryFieldBo.getHRFilterParam()))
                        .map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toList()));
            }
        }
        refFieldAliasMap.put(WarnSceneControlSceneEnum.DATA_FILTER, dataFilterRefFieldAlias);

        // 被常规条件引用的字段
        refFieldAliasMap.put(WarnSceneControlSceneEnum.COMMON_CONDITION,
                getCommonConditionRefFieldAlias((String) getModel().getValue("commoncondition")));

        // Scheme lookup works the same way as in getControlRefFieldAlias.
        Object scenePkValue = ((BaseModel) getModel()).getPKValue();
        // 当前预警场景关联的方案
        Map<Long, String> schemeMap = Maps.newHashMapWithExpectedSize(16);

        DataSet dataSet = new HRBaseServiceHelper("hrcs_warnscheme").queryDataSet("WarnObjCommonProcessor.getAllControlRefFieldAlias_query", "id,name",
                new QFilter[] {new QFilter("warnscene", "=", scenePkValue)});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            schemeMap.put(row.getLong("id"), row.getString("name"));
        }
        dataSet.close();


        // 被消息方案、人员范围引用的字段
        Set<Long> schemeIds = schemeMap.keySet();
        Set<Long> refSchemeIds = Sets.newHashSetWithExpectedSize(schemeIds.size());
        // 被人员范围引用的字段
        if (null != schemeIds && schemeIds.size() > 0) {
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            String sql = "select fid,fuser from t_hrcs_rcrelation where fid in (%s)";
            DataSet rcRelationDataSet = DB.queryDataSet("WarnObjCommonProcessor.getRcRelation_query", new DBRoute("hmp"), String.format(sql,
                    schemeIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
            while (rcRelationDataSet.hasNext()) {
                Row row = rcRelationDataSet.next();
                // Every person-range user of the scene's schemes is recorded without filtering,
                // and each scheme with at least one row is marked as referencing.
                fieldList.add(row.getString("fuser"));
                refSchemeIds.add(row.getLong("fid"));
            }
            rcRelationDataSet.close();
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCHEME, fieldList);
        }

        // 被消息方案引用的字段
        refFieldAliasMap.put(WarnSceneControlSceneEnum.MSG_SCHEME, getMsgRefFieldAlias(schemeIds, refSchemeIds));

        // 得到方案名称
        for (Map.Entry<Long, String> entryMap : schemeMap.entrySet()) {
            // Turns referencing scheme ids into names by adding them to the caller's set, which
            // acts as a second output.
            if (refSchemeIds.contains(entryMap.getKey())) {
                schemeNames.add(entryMap.getValue());
            }
        }

        // 人员范围
        DynamicObjectCollection detailEntry = getModel().getDataEntity(true)
                .getDynamicObjectCollection("rcrelationentryentity");
        if (detailEntry != null) {
            Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
            // Every rcuser value of the scene-level entries is collected, with duplicates
            // collapsed by the set.
            fieldList.addAll(detailEntry.stream().map(m -> m.getString("rcuser")).collect(Collectors.toSet()));
            refFieldAliasMap.put(WarnSceneControlSceneEnum.RC_RELATION_SCENE, fieldList);
        }
        return refFieldAliasMap;
    }

    /**
     * 获取消息方案引用到的字段并返回
     *
     * @param schemeIds    方案id
     * @param refSchemeIds 引用到的方案id
     */
    public Set<String> getMsgRefFieldAlias(Set<Long> schemeIds, Set<Long> refSchemeIds) {
        // Candidate aliases come only from the cached query fields. Without them the method
        // returns an immutable empty set, runs no query and leaves refSchemeIds untouched.
        String queryFieldsStr = getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return Collections.emptySet();
        } else {
            List<WarnQueryFieldBo> warnQueryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            Set<String> collect = warnQueryFieldBos.stream()
                    .map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
            Set<String> result = Sets.newHashSetWithExpectedSize(16);
            StringBuilder sourceKey = new StringBuilder();
            DataSet msgConfDataSet = new HRBaseServiceHelper("hrcs_warnmsgconf").queryDataSet(
                    "WarnObjCommonProcessor.getMsgRefFieldAlias_query2",
                    "msgtitle,msgmain,msgtabletitle,sourceid",
                    new QFilter[] {new QFilter("sourceid", "in", schemeIds)});
            while (msgConfDataSet.hasNext()) {
                Row row = msgConfDataSet.next();
                sourceKey.setLength(0);
                // Only title, body and table title are searched here; the conclusion column is not
                // loaded.
                sourceKey.append(row.getString(0)).append(row.getString(1)).append(row.getString(2));
                Set<String> matches = collect.stream().filter(alias -> {
                    String key = "[#" + alias + "]";
                    String key2 = "#" + alias;
                    return sourceKey.toString().contains(key) || sourceKey.toString().contains(key2);
                }).collect(Collectors.toSet());
                // Matched aliases leave the candidate set, so each is reported once, even when
                // several configs mention it.
                collect.removeAll(matches);
                result.addAll(matches);
                refSchemeIds.add(row.getLong(3));
            }
            msgConfDataSet.close();
            return result;
        }
    }


    /**
     * 获取常规条件引用到的字段并返回
     */
    public Set<String> getCommonConditionRefFieldAlias(String commonConditionStr) {
        // 常规条件
        List<WarnCommonConditionBo> conditionBos = Collections.emptyList();
        // Missing or empty input yields an empty set.
        if (HRStringUtils.isNotEmpty(commonConditionStr)) {
            conditionBos = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
        }

        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnCommonConditionBo conditionBo : conditionBos) {
            String source = conditionBo.getSource();
            // 来源为预警对象
            if ("warnObject".equals(source)) {
                String ruleValue = conditionBo.getRuleValue();
                // Empty rule values are skipped, so the set holds only real aliases from
                // warnObject conditions.
                if (HRStringUtils.isNotEmpty(ruleValue)) {
                    refFieldAlias.add(ruleValue);
                }
            }
        }
        return refFieldAlias;
    }

    /**
     * 将用户使用的字段对象缓存起来
     */
    public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields) {
        // The flattened field nodes are appended to any list already cached, with no
        // de-duplication by alias, and the combined list is written back.
        String allFieldTreeNodesStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(allFieldTreeNodesStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            entityAllFields.forEach(field -> addFieldTreeNode(field, fieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // With nothing cached yet, a new list is built and stored under the same key.
            List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
            entityAllFields.forEach(field -> addFieldTreeNode(field, allFieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));
        }
    }

    /**
     * Depth-first, pre-order flattening of the tree. For a group A whose children are field B and
     * field C, where C has child field D, the result is B, C, D.
     */
    private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
        if (node.getField()) {
            allFieldTreeNodes.add(node);
        }
        // Non-field nodes are not added, but their children are still visited.
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                addFieldTreeNode(child, allFieldTreeNodes);
            }
        }
    }

    /**
     * 将被引用的字段推送到前端控件进行锁定
     */
    public void setFieldLock() {
        // 被数据过滤、方案、消息方案、常规条件 引用到的字段集合
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        // A throwaway set is passed for scheme names because only the aliases are needed here.
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getAllControlRefFieldAlias(Sets.newHashSetWithExpectedSize(16));
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            // A null check is kept per entry before the union.
            if (value != null) {
                refFieldAlias.addAll(value);
            }
        }
        // The control is looked up by key and assumed to be a CustomControl on this form.
        CustomControl customcontrol = getView().getControl(CUSTOM_CONTROL);
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // The front-end control receives the method name "updateFilterFieldAliasList" and the set
        // of aliases to lock.
        dataMap.put("method", "updateFilterFieldAliasList");
        dataMap.put("filterFieldAliasList", refFieldAlias);
        customcontrol.setData(dataMap);
    }

    public IFormView getView() {
        // Prefers plugin and falls back to basePlugin when plugin is null.
        if (plugin == null) {
            return basePlugin.getView();
        }
        return plugin.getView();
    }

    public IDataModel getModel() {
        if (plugin == null) {
            // The model is always taken from the chosen host's view, so it matches what getView
            // returns.
            return basePlugin.getView().getModel();
        }
        return plugin.getView().getModel();
    }

    public IPageCache getPageCache() {
        if (plugin == null) {
            // The page cache comes from the host plugin directly, whereas some methods above read
            // it through getView().getPageCache().
            return basePlugin.getPageCache();
        }
        return plugin.getPageCache();
    }

    public WarnSceneCommonEdit getPlugin() {
        return plugin;
    }

    /**
     * A non-null value makes every accessor use this plugin from then on, even if basePlugin was
     * set.
     */
    public void setPlugin(WarnSceneCommonEdit plugin) {
        this.plugin = plugin;
    }

}
