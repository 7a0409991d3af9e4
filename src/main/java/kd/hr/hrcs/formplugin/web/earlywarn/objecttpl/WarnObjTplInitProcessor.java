/*
 * Prepares a warning-object template form for editing by loading its join entities, query fields,
 * entity relations and calculated fields from the services and storing them as JSON in the page
 * cache. The copy variant loads the same data from a source template and stamps the new template
 * id on the join entities, query fields and relations. initCustomControl reads those cache entries
 * back, so one of the initData methods has to run first or the control gets empty lists.
 * initCustomControl then builds the full field tree and selected keys and sends one data map to
 * the custom control. initDataFilter turns the cached field tree under "allFieldTreeNodes" into
 * filter parameters for the HRFilter control and returns without touching it when that cache entry
 * is absent.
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

/**
 * 预警对象模板初始化处理
 *
 */
public class WarnObjTplInitProcessor extends WarnObjTplCommonProcessor {

    /**
     * Passes the form plugin to the shared processor base, which supplies getModel, getView and
     * getPlugin to every method here.
     */
    public WarnObjTplInitProcessor(HRDataBaseEdit plugin) {
        super(plugin);
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Only a template already saved to the database has rows to load; a new, unsaved template
        // leaves the cache untouched, so later reads find no entries.
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            WarnObjTplService anObjService = WarnObjTplService.getInstance();
            // The saved template's primary key, used as the source id for every lookup below.
            Long id = (Long) getModel().getValue("id");

            // 初始化关联实体
            List<WarnJoinEntityBo> joinEntities = anObjService.queryAndAssembleJoinEntities(id);
            // 初始化查询字段
            List<WarnQueryFieldBo> queryFields = anObjService.queryAndAssembleQueryFields(id);
            // 初始化实体关联
            List<WarnEntityRelationBo> entityRelations = anObjService.queryAndAssembleEntityRelations(id);
            // Attaches each relation to the join entity whose alias matches the relation's join
            // alias; findAny gives at most one entity per relation, and an entity with no matching
            // relation keeps whatever it had.
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                joinEntities.stream().filter(entityBo ->
                        HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                        .findAny()
                        .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
            }

            // 主实体不需要初始化实体类型
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // A relation whose join type is "RightJoin" has its type cleared to null before
                // caching, so that relation is cached without a join type.
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")){
                    entityRelation.setJoinType(null);
                }
            }

            // Calculated fields come from a separate service keyed by the same template id; the
            // true flag is passed through unchanged.
            WarnCalcFieldService calFieldService =  WarnCalcFieldService.getInstance();
            // 初始化计算字段
            List<WarnCalFieldBo> calculateFields = calFieldService.loadAllFieldCalFieldsBySourceIdForBo(id, true);

            // Whether any scene references this template; it is cached as the text "true" or
            // "false" under the key warnObjRefByScheme.
            boolean warnObjRefByScene = anObjService.isWarnObjRefByScene(id);

            // 业务数据保存到缓存
            getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
            // The same query field list is cached twice, once under queryFields and once under
            // originQueryFields, so the loaded state stays available after queryFields is changed.
            getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
            getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
            getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            getView().getPageCache().put("warnObjRefByScheme", String.valueOf(warnObjRefByScene));
        }
    }

    /**
     * 初始化数据
     * @param sourceWarnObjTplId 复制对象id
     * @param newWarnObjTplId 复制新对象id
     */
    public void initData(Long sourceWarnObjTplId, Long newWarnObjTplId) {
        // Copy path: all reads use sourceWarnObjTplId, and there is no fromDatabase check, so it
        // loads even though the new template is unsaved.
        WarnObjTplService anObjService = WarnObjTplService.getInstance();

        // 初始化关联实体
        List<WarnJoinEntityBo> joinEntities = anObjService.queryAndAssembleJoinEntities(sourceWarnObjTplId);
        // 初始化查询字段
        List<WarnQueryFieldBo> queryFields = anObjService.queryAndAssembleQueryFields(sourceWarnObjTplId);
        // 初始化实体关联
        List<WarnEntityRelationBo> entityRelations = anObjService.queryAndAssembleEntityRelations(sourceWarnObjTplId);
        // Same alias matching as the saved-template path: each relation is linked to the one join
        // entity whose alias equals its join alias.
        for (WarnEntityRelationBo entityRelation : entityRelations) {
            joinEntities.stream().filter(entityBo ->
                    HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                    .findAny()
                    .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
        }

        // 主实体不需要初始化实体类型
        for (WarnEntityRelationBo entityRelation : entityRelations) {
            // As in the other initData, a "RightJoin" type is blanked before caching.
            if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")){
                entityRelation.setJoinType(null);
            }
        }

        WarnCalcFieldService calFieldService =  WarnCalcFieldService.getInstance();
        // 初始化计算字段
        List<WarnCalFieldBo> calculateFields = calFieldService.loadAllFieldCalFieldsBySourceIdForBo(sourceWarnObjTplId, true);

        // Scene references are checked on the source template, not on the new id.
        boolean warnObjRefByScene = anObjService.isWarnObjRefByScene(sourceWarnObjTplId);

        // Rewrites sourceId to the new template's id in text form, e.g. 1001 becomes "1001", so
        // these objects belong to the copy when it is saved.
        for (WarnJoinEntityBo warnJoinEntityBo : joinEntities) {
            warnJoinEntityBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        for (WarnQueryFieldBo warnQueryFieldBo : queryFields) {
            warnQueryFieldBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        for (WarnEntityRelationBo warnEntityRelationBo : entityRelations) {
            warnEntityRelationBo.setSourceId(String.valueOf(newWarnObjTplId));
        }
        // 业务数据保存到缓存
        getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
        // Cache keys match the other initData, so initCustomControl reads both paths the same way.
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFields));
        getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(queryFields));
        getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
        getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
        getView().getPageCache().put("warnObjRefByScheme", String.valueOf(warnObjRefByScene));

    }


    /**
     * 初始化数据过滤规则
     *
     */
    public void initDataFilter() {
        // Builds one query-field description per cached field node; the expected size of 16 is
        // only an allocation hint.
        List<QueryFieldCommonBo> warnQueryFieldBos = Lists.newArrayListWithExpectedSize(16);
        String fieldTreeNodeStr= getView().getPageCache().get("allFieldTreeNodes");
        // With no cached field tree there is nothing to filter on, so the filter control is left
        // as it is.
        if(HRStringUtils.isEmpty(fieldTreeNodeStr)){
            return;
        }

        // The cached text is parsed as a flat list of nodes; only these top-level entries are
        // converted below.
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);

        for (FieldTreeNode node : fieldTreeNodes) {
            QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
            queryFieldCommonBo.setEntityName(node.getEntityName());
            queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
            queryFieldCommonBo.setFieldName(node.getName());
            queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
            queryFieldCommonBo.setFieldPath(node.getFieldPath());
            queryFieldCommonBo.setValueType(node.getValueType());
            queryFieldCommonBo.setComplexType(node.getComplexType());
            queryFieldCommonBo.setControlType(node.getControlType());
            queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());
            // Every node from the field tree is marked as a real entity field, not a virtual one.
            queryFieldCommonBo.setVirtualEntityField(false);
            warnQueryFieldBos.add(queryFieldCommonBo);
        }

        // Fills in each field's control type before the filter parameters are derived from the
        // list.
        AnalyseObjectUtil.setFieldControlType(warnQueryFieldBos);
        // When no field yields a filter parameter, the method stops here and sends nothing to the
        // filter control.
        List<Map<String, String>> inputMap = AnobjFilterUtil.getParamList(warnQueryFieldBos);
        if (inputMap.isEmpty()) {
            return;
        }

        // The filter rule already stored on the template, if any.
        String value = (String)this.getModel().getValue("datafilter");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        if (StringUtils.isNotEmpty(value)) {
            // The stored condition is updated to its newest form, then written both into the data
            // map and onto the control.
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);
            HRFilter hrFilter = (HRFilter)this.getPlugin().getControl("hrfilterap");
            hrFilter.setValue(value);
            // Sent only when an existing condition was loaded, alongside its value.
            data.put("onlyUpdateWeb", "true");
        }
        // A system-preset template opened in EDIT is shown as VIEW, e.g. EDIT plus issyspreset
        // true gives "VIEW", EDIT plus false stays "EDIT".
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT
                && (boolean)getModel().getValue("issyspreset") ){
            data.put("pageState", OperationStatus.VIEW.toString());
        }else{
            data.put("pageState", getView().getFormShowParameter().getStatus().toString());
        }
        // The same control key as above; this call pushes the parameters, value and page state
        // together.
        HRFilter hrFilter = (HRFilter)this.getPlugin().getControl("hrfilterap");
        hrFilter.updateControlData(data);
    }

    /**
     * 初始化自定义控件
     */
    public void initCustomControl() {
        // Empty lists are the defaults for a new template without a copy source, so assembleData
        // still gets non-null lists.
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        String calFieldsStr = getView().getPageCache().get("calculateFields");
        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        // A copy source id in the cache also loads cached data, because the copy path of initData
        // fills the cache for an unsaved template.
        String copyWarnObjTplId = getView().getPageCache().get("copyWarnObjTplId");
        // 已保存或复制的对象才加载已有数据
        if (getModel().getDataEntity().getDataEntityState().getFromDatabase() || StringUtils.isNotBlank(copyWarnObjTplId)) {
            // 被场景引用的字段不允许修改
            Set<String> refByReportFieldAliasList = WarnObjTplService.getInstance().getRefByFieldAliasCollection((Long) getModel().getValue("id"));
            // Each cached list is parsed only when its entry is present; a missing entry keeps the
            // empty default.
            if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
                joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
            }
            if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
                // A field counts as selected when it is virtual or its alias does not end in
                // ".id", e.g. "person.name" is selected and "person.id" is not unless virtual.
                queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
                // 勾选了的字段
                queryFields.stream().filter(queryField -> queryField.isVirtualEntityField()
                        || !queryField.getFieldAlias().endsWith(".id")).forEach(queryField -> {
                    selectedFieldKeys.add(queryField.getFieldAlias());
                });
            }
            if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
                entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
            }
            // Only calculated fields flagged as selected are processed below.
            if (HRStringUtils.isNotEmpty(calFieldsStr)) {
                calculateFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
                calculateFields.stream().filter(WarnCalFieldBo::getSelected).forEach(field -> {
                    // A selected calculated field whose number is referenced by a scene is
                    // disabled; either way its number joins the selected keys.
                    if (refByReportFieldAliasList.contains(field.getFieldNumber())) {
                        field.setDisabled(Boolean.TRUE);
                    }
                    selectedFieldKeys.add(field.getFieldNumber());
                });
            }

            // The service is set to include complex types and the HR person query before it builds
            // the field tree.
            FieldDefineService service = new FieldDefineService();
            service.setSetComplexType(true);
            service.setShowHRPersonQuery(true);

            // Builds the full field tree from the join entities and query fields, passing the
            // scene-referenced aliases as well.
            entityAllFields = service.getEntityAllFields(
                    WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                    WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields),
                    refByReportFieldAliasList);
            // 保存所有字段至缓存
            setAllFieldsToCache(entityAllFields);
        }

        // The data-source tree is loaded on every call, even for a new template, so the control
        // always has its root nodes.
        FieldDefineService fieldDefineService = new FieldDefineService();
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();

        // The form key "warnobjtpl" is added after assembly so the control can tell which form
        // sent the data.
        Map<String, Object> dataMap = assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields,
                calculateFields, selectedFieldKeys);
        // 预警对象标识
        dataMap.put("form", "warnobjtpl");

        CustomControl customcontrol = (CustomControl) getView().getControl("customcontrolap");

        // Sends the whole map to the front-end control in one call.
        customcontrol.setData(dataMap);

        // Set to "1" only after the control has received its data.
        getView().getPageCache().put("initCompleted", "1");
    }

    /**
     * 组装数据
     * @param clouds 根节点
     * @param joinEntities 关联实体
     * @param entityRelations 实体关联
     * @param entityAllFields 实体所有字段
     * @param calculateFields 计算字段
     * @param selectedFieldKeys 已选中的字段的key
     * @return 自定义控件数据
     */
    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds,
                                             List<WarnJoinEntityBo> joinEntities,
                                             List<WarnEntityRelationBo> entityRelations,
                                             List<FieldTreeNode> entityAllFields,
                                             List<WarnCalFieldBo> calculateFields,
                                             List<String> selectedFieldKeys) {

        // 设置实体关联
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            // Only join entities of type "sub" get a relation here; the first relation whose join
            // alias matches the entity alias is attached.
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream().filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny()
                        .ifPresent(joinEntity::setEntityRelation);
            }
        }

        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // Same rule as in initDataFilter: a preset template in EDIT is downgraded to VIEW.
        if (status == OperationStatus.EDIT && (boolean) getModel().getValue("issyspreset")) {
            statusParam = OperationStatus.VIEW.toString();
        }
        // The computed status is cached as pageStatus and also sent to the control.
        getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);
        // In VIEW every field node, including all nested children, and every calculated field is
        // disabled so nothing can be edited.
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field -> field.setDisabled(Boolean.TRUE));
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        // Field aliases used by the calculated fields are gathered so the control can show which
        // fields they depend on.
        List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calculateFields);
        dataMap.put("refFieldAliasList", refFieldAliasList);
        // Merges the aliases each scene control references, skipping null sets and the DATA_FILTER
        // scene, e.g. aliases used only by the data filter are left out.
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = this.getAllControlRefFieldAlias();
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry: allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            if (value != null && WarnSceneControlSceneEnum.DATA_FILTER != entry.getKey()) {
                refFieldAlias.addAll(value);
            }
        }
        dataMap.put("filterFieldAliasList", refFieldAlias);
        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        // Tells the control this payload is an initial load.
        dataMap.put("method", "init");
        // 是否为报表字段选择
        dataMap.put("isReport", Boolean.TRUE);
        FieldDefineService fieldDefineService = new FieldDefineService();
        // The entity list is derived from the same cloud tree already sent under "clouds".
        dataMap.put("entities", fieldDefineService.getAllEntities(clouds));
        // The data source is always "business" for this form.
        String dataSource = "business";
        dataMap.put("dataSource", dataSource);
        return dataMap;
    }

    /**
     * Disables a node and then, depth first, each descendant; a null child list ends that branch.
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

}
