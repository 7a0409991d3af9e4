/*
 * Builds the early-warning scene editor's state and hands it to three front-end controls: the
 * condition control, the data-filter control and the object/field designer control. initCacheData
 * loads join entities, query fields, entity relations and calculated fields for the scene's
 * warning object template and stores them as JSON in the page cache. initCustomControl and
 * initCommonCondition then read those cached strings back to build their payloads. initDataFilter
 * reads the cached field-tree list, so it does nothing until that list is present. The page cache
 * is the shared state between the methods, and initCacheData removes the derived keys so they are
 * rebuilt from fresh data.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.AnobjFilterUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnCommonConditionUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnObjTplBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnCommonConditionReturnVo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.FilterOperatorUtils;

/**
 * Processor bound to one scene edit plugin; every method reads and writes that plugin's model,
 * view and page cache.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjInitProcessor extends WarnObjCommonProcessor implements WarnSceneComConditionConstants {

    /**
     * 构造方法，传递基类
     */
    public WarnObjInitProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * 初始化缓存数据
     */
    public void initCacheData(Object newId) {
        // id is the persisted scene's key, used only for the scheme-reference check; newId, when
        // non-null, is written as the source id of scene-owned records, so loaded data can be
        // re-stamped for a different scene.
        DynamicObject sceneDy = getModel().getDataEntity();
        Object id = sceneDy.getPkValue();
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        // With no template selected, the keys are removed rather than emptied, so later readers
        // get empty strings and fall back to empty lists.
        if (objTplDy == null) {
            getView().getPageCache().remove("joinEntities");
            getView().getPageCache().remove("queryFields");
            getView().getPageCache().remove("originQueryFields");
            getView().getPageCache().remove("entityRelations");
            getView().getPageCache().remove("calculateFields");
            getView().getPageCache().remove("warnObjRefByScheme");
        } else {
            WarningSceneService sceneService = WarningSceneService.getInstance();
            WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
            // 关联实体 包含预警对象实体
            List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(sceneDy);
            // 查询预警对象的字段
            List<WarnQueryFieldBo> queryObjTplFields = warnObjTplService.queryAndAssembleQueryFields(objTplDy.getLong("id"));
            // 自定义查询字段
            List<WarnQueryFieldBo> querySceneFields = sceneService.queryWarnQueryFieldsAndAssemble(sceneDy);
            // 查询实体关联关系
            List<WarnEntityRelationBo> entityRelations = sceneService.queryAllEntityRelationsAndAssemble(sceneDy);
            // 设置关联实体关系
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                // Each relation is attached to one join entity whose alias equals the relation's
                // join alias; a relation with no matching entity stays unattached, and entities
                // with no relation keep whatever they had.
                joinEntities.stream()
                        .filter(
                                entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                        .findAny()
                        .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
            }
            // This runs after the attachment loop, and a "RightJoin" type is cleared to null in
            // the relation list that is cached below.
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")) {
                    entityRelation.setJoinType(null);
                }
            }

            // 传入新ID时，将场景来源的数据改为新ID
            if (newId != null) {
                // Only rows whose source is "warnscene" are re-stamped; for example a join entity
                // with source "warnscene" and sourceId "100" becomes "200" when newId is 200,
                // while template-sourced rows keep their ids.
                for (WarnJoinEntityBo warnJoinEntityBo : joinEntities) {
                    if ("warnscene".equals(warnJoinEntityBo.getSource())) {
                        warnJoinEntityBo.setSourceId(String.valueOf(newId));
                    }
                }

                // Scene query fields are re-stamped with no source check, because every row in
                // this list comes from the scene's own query.
                for (WarnQueryFieldBo warnQueryFieldBo : querySceneFields) {
                    warnQueryFieldBo.setSourceId(String.valueOf(newId));
                }

                for (WarnEntityRelationBo warnEntityRelationBo : entityRelations) {
                    if ("warnscene".equals(warnEntityRelationBo.getSource())) {
                        warnEntityRelationBo.setSourceId(String.valueOf(newId));
                    }
                }
            }
            WarnCalcFieldService calFieldService = WarnCalcFieldService.getInstance();
            List<WarnCalFieldBo> calculateFields = calFieldService.loadSceneAllFieldCalFieldsBySourceId(sceneDy);
            boolean warnObjRefByScheme = sceneService.isWarnObjRefByScheme(id);

            getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            // queryFields and originQueryFields start as the same snapshot; only queryFields is
            // read back elsewhere in this class.
            getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(querySceneFields));
            getView().getPageCache().put("originQueryFields", SerializationUtils.toJsonString(querySceneFields));
            getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
            getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            getView().getPageCache().put("warnObjRefByScheme", String.valueOf(warnObjRefByScheme));
            getView().getPageCache().put("queryObjTplFields", SerializationUtils.toJsonString(queryObjTplFields));
            // These two keys are derived from the data cached above, so they are dropped here and
            // rebuilt by initCustomControl and initDataFilter.
            getView().getPageCache().remove("allFieldTreeNodes");
            getView().getPageCache().remove("allQueryFields");
        }
    }

    /**
     * 初始化条件控件，需要先初始化对象实体和字段
     */
    public void initCommonCondition(String methodName) {
        // Entity and field lists are filled first, for every method name, so the control always
        // receives current fields even when no conditions are sent.
        WarnCommonConditionReturnVo conditionReturnVo = new WarnCommonConditionReturnVo();
        // 设置对象实体，字段
        setSceneObjFields(conditionReturnVo);
        // Only "initControl" sends the saved conditions; the two re-render names send fields only,
        // and any other name leaves the method unset.
        if ("initControl".equals(methodName)) {
            conditionReturnVo.setInit(true);
            conditionReturnVo.setMethod("initControl");
            // 获取页面的条件相关的字段
            String commonConditionJson = (String) getModel().getValue("commoncondition");
            if (HRStringUtils.isNotEmpty(commonConditionJson)) {
                List<WarnCommonConditionBo> warnSceneCommonConditionBos =
                        JSONArray.parseArray(commonConditionJson, WarnCommonConditionBo.class);
                long warnSceneId = getModel().getDataEntity().getLong("id");
                // Maps a condition's ruleValueUnique to the scheme names that reference it; the
                // scene id comes from the saved entity, not from the cached lists.
                Map<String, List<String>> referencedData = WarnCommonConditionUtils.getReferCommonConditionToSchemeName(warnSceneId);
                warnSceneCommonConditionBos.forEach(conditionBo -> {
                    // A condition is locked only when it has a non-empty ruleValueUnique that some
                    // scheme references; for example "u1" present as a key gives true, and an
                    // empty value gives false even if an empty key exists.
                    conditionBo.setLock(
                            HRStringUtils.isNotEmpty(conditionBo.getRuleValueUnique())
                            && referencedData.containsKey(conditionBo.getRuleValueUnique()));
                });
                conditionReturnVo.setConditionBos(warnSceneCommonConditionBos);
            }
        } else if ("reRenderControl".equals(methodName)) {
            conditionReturnVo.setMethod("reRenderControl");
        } else if ("reRenderControlAndClearCondition".equals(methodName)) {
            conditionReturnVo.setMethod("reRenderControlAndClearCondition");
        }

        conditionReturnVo.setEnabledLang(InteServiceHelper.getEnabledLang());
        conditionReturnVo.setOperatorMap(FilterOperatorUtils.getAllOperatorMap());
        CustomControl conditionControl = getView().getControl("hrwarnscene");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Status is sent by enum name, and the current date is sent as a string so the control can
        // evaluate date conditions against the server's day.
        conditionReturnVo.setStatus(status.name());
        // 当前时间
        conditionReturnVo.setTime(HRDateTimeUtils.curDate().toString());
        conditionControl.setData(conditionReturnVo);
    }

    public void initDataFilter() {
        // Rebuilds the data-filter control's parameter list from the cached field tree; with no
        // cached tree it returns before touching the control.
        List<QueryFieldCommonBo> warnQueryFieldBos = Lists.newArrayListWithExpectedSize(16);
        String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            return;
        }
        // Only the list's own elements are converted; children of a node are not walked here, and
        // every converted field is marked as non-virtual.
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
            queryFieldCommonBo.setVirtualEntityField(false);
            queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());
            warnQueryFieldBos.add(queryFieldCommonBo);
        }

        // 缓存所有字段
        getView().getPageCache().put("allQueryFields", SerializationUtils.toJsonString(warnQueryFieldBos));
        // The cache write above happens before control types are set, so allQueryFields holds the
        // control types exactly as copied from the tree nodes.
        AnalyseObjectUtil.setFieldControlType(warnQueryFieldBos);
        List<Map<String, String>> inputMap = AnobjFilterUtil.getParamList(warnQueryFieldBos);
        // With no usable parameters the filter control is left untouched, including any saved
        // value.
        if (inputMap.isEmpty()) {
            return;
        }

        // 初始化组合基础数据范围
        String value = (String) getModel().getValue("datafilter");
        HRFilter ruleCondition = (HRFilter) this.getPlugin().getControl("hrfilterap");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        data.put("param", inputMap);
        if (StringUtils.isNotEmpty(value)) {
            // A saved value is first upgraded to the newest condition format; onlyUpdateWeb tells
            // the control that this is first rendering and that it should not push the value back.
            value = RuleUtil.getNewestConditionValue(value);
            data.put("value", value);
            // 第一次初始化，只更新前端
            data.put("onlyUpdateWeb", "true");
        }
        // setValue is called even when the saved value is empty, which sets the control's value to
        // that empty string or null.
        ruleCondition.setValue(value);
        // An edit of a system-preset scene is shown read-only by sending VIEW; every other case
        // sends the form's real status.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            if ((Boolean) getModel().getValue("issyspreset")) {
                data.put("pageState", OperationStatus.VIEW.toString());
            } else {
                data.put("pageState", getView().getFormShowParameter().getStatus().toString());
            }
        } else {
            data.put("pageState", getView().getFormShowParameter().getStatus().toString());
        }
        ruleCondition.updateControlData(data);
    }

    /**
     * 初始化自定义控件
     */
    public void initCustomControl() {
        // Starts from empty lists so every later stream works even when a cache key is missing;
        // parsed lists replace them only when the cached string is non-empty.
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnQueryFieldBo> queryObjTplFields = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();
        List<FieldTreeNode> entityAllFields = Lists.newArrayListWithCapacity(10);
        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String queryObjTplFieldsStr = getView().getPageCache().get("queryObjTplFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        String calFieldsStr = getView().getPageCache().get("calculateFields");
        List<String> selectedFieldKeys = Lists.newArrayListWithCapacity(10);
        Set<String> refFieldKeys = Sets.newHashSetWithExpectedSize(16);
        // 获取条件中的字段
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias =
                getAllControlRefFieldAlias(Sets.newHashSetWithExpectedSize(16));
        // refFieldKeys gathers every field alias used by any control; null sets from a control are
        // skipped.
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            if (value != null) {
                refFieldKeys.addAll(value);
            }
        }
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            // Aliases ending in ".id" are hidden from the selected keys unless the field is
            // virtual; for example "org.id" is dropped and "org.name" is kept.
            queryFields.stream()
                    .filter(queryField -> queryField.isVirtualEntityField() || !queryField.getFieldAlias().endsWith(".id"))
                    .forEach(queryField -> selectedFieldKeys.add(queryField.getFieldAlias()));
        }
        if (HRStringUtils.isNotEmpty(queryObjTplFieldsStr)) {
            queryObjTplFields = JSON.parseArray(queryObjTplFieldsStr, WarnQueryFieldBo.class);
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calculateFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Selected calculated fields count as selected keys and are disabled when a control
            // references them; this runs before the next loop, so references made by other
            // calculated fields do not disable them.
            calculateFields.stream().filter(WarnCalFieldBo::getSelected).forEach(field -> {
                if (refFieldKeys.contains(field.getFieldNumber())) {
                    field.setDisabled(Boolean.TRUE);
                }
                selectedFieldKeys.add(field.getFieldNumber());
            });
            // Every calculated field, selected or not, adds the aliases it depends on, so those
            // fields are kept in the tree and flagged as referenced.
            calculateFields.stream().forEach(field -> {
                refFieldKeys.addAll(field.getRefEntityFields());
            });
        }

        Set<String> sceneQueryFieldAliasSet = queryFields.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet());
        // Collectors.toMap throws IllegalStateException on a repeated alias, so template field
        // aliases must be unique here, as they must in fieldNameMap.
        Map<String, String> fieldMap = queryObjTplFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getEntityNumber));
        // Names are taken from the template only for aliases the scene has not redefined; a scene
        // field with the same alias keeps its own name.
        Map<String, LocaleString> fieldNameMap = queryObjTplFields.stream()
                .filter(field ->
                        !sceneQueryFieldAliasSet.contains(field.getFieldAlias()))
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getFieldName));
        // Holds the aliases of core join entities, which are compared with the tree nodes' numbers
        // below.
        List<String> objTplEntityNumbers = joinEntities.stream().filter(e -> e.isCore()).map(e -> e.getEntityAlias()).collect(Collectors.toList());
        FieldDefineService service = new FieldDefineService();
        // 设置字段的复杂类型
        service.setSetComplexType(true);
        // 设置是否展示人员平台字段
        service.setShowHRPersonQuery(true);
        // The tree is built from all join entities plus the scene's query fields, with referenced
        // aliases passed so they can be kept.
        entityAllFields = service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), refFieldKeys);
        // 处理预警对象实体下的字段节点及名称
        entityAllFields.forEach(e -> {
            // Only top-level nodes for core entities are pruned against the template field map and
            // renamed; nodes for other joined entities pass through unchanged.
            if (objTplEntityNumbers.contains(e.getNumber())) {
                WarningCommonUtils.deleteFieldTreeNode(e, fieldMap, refFieldKeys, false);
                WarningCommonUtils.changeFieldTreeNodeName(e, fieldNameMap);
            }
        });
        // 缓存所有字段，树是整棵重建的，所以不追加到已缓存的节点上
        getView().getPageCache().remove("allFieldTreeNodes");
        // The old key is removed first so the rebuilt tree replaces any earlier cached nodes
        // instead of being merged with them.
        setAllFieldsToCache(entityAllFields);
        FieldDefineService fieldDefineService = new FieldDefineService();
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();
        Map<String, Object> dataMap =
                assembleData(dataSourceCloudBos, joinEntities, entityRelations, entityAllFields, calculateFields, selectedFieldKeys,
                        refFieldKeys);
        // Template choices for the designer; the entry whose id matches the scene's current
        // template is flagged as selected, and none is flagged when no template is set.
        List<WarnObjTplBo> warnObjTplBoList = WarnObjTplService.getInstance().queryFields("1");
        DynamicObject warnObjTpl = getModel().getDataEntity().getDynamicObject("warnobjtpl");
        if(null != warnObjTpl) {
            warnObjTplBoList.stream().filter(bo -> HRStringUtils.equals(bo.getId(), warnObjTpl.getString("id"))).findAny()
                    .ifPresent(bo -> bo.setSelected(true));
        }
        dataMap.put("warnObjTplSource", warnObjTplBoList);
        dataMap.put("form", "warnscene");
        CustomControl customcontrol = getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // initCompleted is set only after the designer control has received its data.
        getView().getPageCache().put("initCompleted", "1");
    }

    /**
     * Assembles the designer payload; it attaches relations to "sub" join entities, decides the
     * effective page status and disables everything in view mode, changing the passed lists in
     * place.
     */
    private Map<String, Object> assembleData(List<DataSourceCloudBo> clouds, List<WarnJoinEntityBo> joinEntities,
                                             List<WarnEntityRelationBo> entityRelations, List<FieldTreeNode> entityAllFields,
                                             List<WarnCalFieldBo> calculateFields, List<String> selectedFieldKeys, Set<String> refFieldAlias) {
        // 设置关联实体关系
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            // Only "sub" entities take a relation here, one whose join alias equals the entity
            // alias; initCacheData attaches relations by the same alias rule without a type check.
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny()
                        .ifPresent(joinEntity::setEntityRelation);
            }
        }
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // A system-preset scene opened for edit is treated as VIEW; the result is cached as
        // pageStatus and also sent in the payload.
        if (status == OperationStatus.EDIT) {
            if ((Boolean) getModel().getValue("issyspreset")) {
                statusParam = OperationStatus.VIEW.toString();
            }
        }
        getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        dataMap.put("clouds", clouds);
        // In view mode the whole field tree and every calculated field are disabled, whatever
        // their earlier disabled state.
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field ->
                field.setDisabled(Boolean.TRUE)
            );
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calculateFields);
        dataMap.put("refFieldAliasList", refFieldAliasList);
        // filterFieldAliasList is the full referenced-alias set, including aliases added from
        // calculated fields, while refFieldAliasList is derived from the calculated fields alone.
        dataMap.put("filterFieldAliasList", refFieldAlias);
        dataMap.put("selectedFieldKeys", selectedFieldKeys);
        dataMap.put("method", "init");
        dataMap.put("isReport", Boolean.TRUE);
        FieldDefineService fieldDefineService = new FieldDefineService();
        dataMap.put("entities", fieldDefineService.getAllEntities(clouds));
        String dataSource = "business";
        dataMap.put("dataSource", dataSource);
        return dataMap;
    }

    /**
     * Depth-first: a node is disabled before its children, and a null child list marks a leaf.
     */
    private void disableFieldTreeNode(FieldTreeNode node) {
        node.setDisabled(Boolean.TRUE);
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                disableFieldTreeNode(child);
            }
        }
    }

    /**
     * 获取对象实体和字段并进行数据处理
     */
    private void setSceneObjFields(WarnCommonConditionReturnVo conditionReturnVo) {
        // Reads the scene query fields cached by initCacheData; when that key is empty the return
        // object gets no query fields at all.
        String queryFieldsStr = getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<WarnQueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
            WarningSceneService sceneService = WarningSceneService.getInstance();
            // 枚举型字段
            sceneService.setQueryFieldEnumComboItems(queryFieldBos);
            // 行政组织、历史基础资料都按照基础资料处理，并移除以.id结尾的字段
            Iterator<WarnQueryFieldBo> iterator = queryFieldBos.iterator();
            while (iterator.hasNext()) {
                WarnQueryFieldBo queryFieldBo = iterator.next();
                String complexType = queryFieldBo.getComplexType();
                // Admin-org and historical base-data fields are recast as plain base data, so the
                // condition control treats all three alike.
                if (FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                        || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
                    queryFieldBo.setComplexType(FieldComplexType.BASE_DATA.getValue());
                }
                String fieldAlias = queryFieldBo.getFieldAlias();
                // Unlike initCustomControl, every ".id" alias is removed here, virtual or not;
                // iterator.remove avoids a ConcurrentModificationException while looping.
                if (HRStringUtils.isNotEmpty(fieldAlias) && fieldAlias.endsWith(".id")) {
                    iterator.remove();
                }
            }
            conditionReturnVo.setQueryFieldBos(queryFieldBos);
        }
        String calFieldsStr = getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Only calculated fields marked selected are offered to the condition control.
            conditionReturnVo.setCalFieldBos(calFieldBos.stream().filter(e -> e.getSelected()).collect(Collectors.toList()));
        }
    }
}
