/*
 * Handles the field-definition step of an early-warning scene form. getAllData takes the JSON sent
 * by the custom control, splits it into joined entities, entity relations, query fields and
 * calculated fields, and stores each as a JSON string in the page cache. It then triggers preview,
 * next-step or save. validateFieldDefineData reads those same cache keys back, so it only sees
 * what getAllData last stored. On next step it also blocks removing fields that saved warning
 * schemes still reference. A data-source switch goes through confirmChangeDataSource, which either
 * reloads the control's tree and clears the cached keys or flips the cached source value back.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

/**
 * Declares no instance fields: all working state is kept in the view's page cache under string
 * keys, so it survives between separate plugin events.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjDataProcessor extends WarnObjCommonProcessor {
    /** 缓存数据源 */
    private static final String DATA_SOURCE = "changeDataSourceConfirm_dataSource";

    public WarnObjDataProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * Caches the submitted entities, relations and fields, then invokes the requested operation
     * @param args
     */
    public void getAllData(CustomEventArgs args) {
        // The event payload is a JSON object whose keys entityNodes, queryFields, calFields and
        // operate are read below.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        Object entityNodes = dataMap.get("entityNodes");
        // Re-serialized so the cache holds a string; the same string is also parsed here to pull
        // out relations.
        String joinEntitiesStr = SerializationUtils.toJsonString(entityNodes);
        getView().getPageCache().put("joinEntities", joinEntitiesStr);
        List<WarnEntityRelationBo> entityRelationBos = Lists.newArrayListWithCapacity(10);
        // Relations are not sent separately but taken from each join entity; nodes with no
        // relation are dropped, so this list can be shorter than the entity list.
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            List<WarnJoinEntityBo> queryEntityBos = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
            entityRelationBos = queryEntityBos.stream().map(WarnJoinEntityBo::getEntityRelation).filter(Objects::nonNull).collect(Collectors.toList());
        }
        // Written even when empty, so a relation list from an earlier call is always overwritten.
        getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelationBos));
        Object queryFields = dataMap.get("queryFields");
        // Query fields pass through the inherited getSelectedQueryFields before caching, while
        // calculated fields below are cached whole, unselected ones included; validation filters
        // those later by getSelected.
        List<WarnQueryFieldBo> queryFieldBos = getSelectedQueryFields(queryFields);
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBos));
        Object calFields = dataMap.get("calFields");
        List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
        String calFieldsStr = SerializationUtils.toJsonString(calFields);
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calculateFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
        }
        getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFieldBos));
        // Each operate value maps to one operation key; any other value, or none, still updates
        // the cache but invokes nothing.
        String operate = (String) dataMap.get("operate");
        if (HRStringUtils.equals(operate, "dataPreview")) {
            getView().invokeOperation("previewdata");
        } else if (HRStringUtils.equals(operate, "nextStep")) {
            getView().invokeOperation("nextstep");
        } else if (HRStringUtils.equals(operate, "save")) {
            getView().invokeOperation("save");
        }
    }

    /**
     * When switching to the field definition tab, verify that the number only contains letters, digits and underscores
     */
    public boolean validateNumber(String nextTab) {
        // The number is only checked when moving to the definefield tab; every other tab passes.
        if (HRStringUtils.equals(nextTab, "definefield")) {
            String number = (String) getModel().getValue("number");
            // The pattern uses *, so an empty number matches; for example "emp_01" passes and
            // "emp-01" fails.
            return Pattern.matches("^[a-zA-Z0-9_]*$", number);
        }
        return true;
    }

    /**
     * Verify the cached field definition data: whether business objects are selected, whether
     * every joined object has a relation with conditions, and whether valid fields have been checked
     * @param op
     */
    public boolean validateFieldDefineData(String op) {
        // Starts from empty lists so a missing cache key behaves like no data rather than null.
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();

        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        String calculateFieldsStr = getView().getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        // With no entities, the message wording depends on whether the cached data source is
        // virtual.
        if (HRStringUtils.isEmpty(joinEntitiesStr) || joinEntities.isEmpty()) {
            String dataSource = getView().getPageCache().get(DATA_SOURCE);
            if (HRStringUtils.equals(dataSource, "virtual")) {
                getView().showTipNotification(ResManager.loadKDString("请选择虚拟对象后重试。",
                        "WarnObjDataProcessor_17", "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择业务对象后重试。",
                        "WarnObjDataProcessor_12", "hrmp-hrcs-formplugin", new Object[0]));
            }
            return false;
        }
        // Each non-main entity needs a relation whose joinEntityAlias equals its alias and whose
        // entityAlias is non-empty; findAny takes any one match.
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "main")) {
                continue;
            }
            Optional<WarnEntityRelationBo> relationOptional = entityRelations.stream().filter(relation -> relation != null && HRStringUtils.isNotEmpty(relation.getEntityAlias()) && HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias())).findAny();
            boolean noSet = false;
            if (relationOptional.isPresent()) {
                // A "none" join type counts as not set, but the condition check runs first: a
                // "none" relation with no conditions gets the conditions message, and one with
                // conditions gets the not-set message.
                if (HRStringUtils.equals(relationOptional.get().getJoinType(), "none")) {
                    noSet = true;
                }
                EntityRelationCommonBo entityRelation = relationOptional.get();
                List<JoinConditionBo> conditions = entityRelation.getConditions();
                if (conditions == null || conditions.isEmpty() || HRStringUtils.isEmpty(entityRelation.getJoinType())) {
                    getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系条件，请操作后重试。",
                            "WarnObjDataProcessor_24", "hrmp-hrcs-formplugin", new Object[0]));
                    return false;
                }
            } else {
                noSet = true;
            }
            if (noSet) {
                getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系，请操作后重试。",
                        "WarnObjDataProcessor_1", "hrmp-hrcs-formplugin", new Object[0]));
                return false;
            }
        }
        // Fields are parsed only after the entity and relation checks have passed.
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        }
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
        }
        if (queryFields.isEmpty() && calculateFields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。",
                    "WarnObjDataProcessor_2", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }
        // When query fields exist, calculated fields need no selection. When only calculated
        // fields exist, at least one must be selected.
        if (queryFields.isEmpty()) {
            boolean hasSelected = false;
            for (WarnCalFieldBo calculateField : calculateFields) {
                if (calculateField.getSelected()) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) {
                getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。",
                        "WarnObjDataProcessor_2", "hrmp-hrcs-formplugin", new Object[0]));
                return false;
            }
        }

        /** 校验目前勾选的field被预警方案中使用的情况 */
        if ("nextstep".equalsIgnoreCase(op)) {
            return validateQueryFieldRefByScheme(queryFields, calculateFields);
        }
        return true;
    }

    /**
     * 校验取消勾选的字段是否已被预警方案引用
     * 
     * @param queryFields
     *            业务对象树勾选字段结果集
     * @param calFields
     *            计算字段结果集
     * @return boolean
     */
    private boolean validateQueryFieldRefByScheme(List<WarnQueryFieldBo> queryFields,
        List<WarnCalFieldBo> calFields) {
        /** 当前预警对象 */
        DynamicObject sceneDy = getModel().getDataEntity();
        // A scene not yet loaded from the database has no id for schemes to reference, so the
        // check is skipped.
        if (!sceneDy.getDataEntityState().getFromDatabase()) {
            /** 新增状态，跳过数据参照校验 */
            return true;
        }
        Long sceneObjPkId = sceneDy.getLong("id");
        /** 预警对象中字段别名集合 */
        Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(16);

        /** 计算字段仅保留选中 */
        calFields = calFields.stream().filter(WarnCalFieldBo::getSelected).collect(Collectors.toList());
        // Kept aliases mix two name spaces: query fields by fieldAlias and calculated fields by
        // fieldNumber.
        fieldAliasSet.addAll(queryFields.stream().map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet()));
        fieldAliasSet.addAll(calFields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toSet()));
        DynamicObject[] refSchemeDys = WarnSchemeService.getSceneRefSchemeDys(sceneObjPkId);
        /** 参照方案中引用到的有效预警对象字段别名集合 */
        Set<String> refFieldAll = Sets.newHashSetWithExpectedSize(16);
        /** 方案名 -> 有效预警对象字段 */
        Map<String, Set<String>> refFieldMap = Maps.newHashMapWithExpectedSize(16);
        if (refSchemeDys != null && refSchemeDys.length > 0) {
            // Message configs for all referencing schemes are loaded in one call and keyed by
            // sourceid; if two share a sourceid, the later one wins.
            DynamicObject[] schemeMsgConfDys = WarnSchemeService
                .getSchemeMsgConfDys(Arrays.stream(refSchemeDys).map(DataEntityBase::getPkValue).toArray());
            Map<Object, DynamicObject> schemeIdToMsgConf = Arrays.stream(schemeMsgConfDys)
                .collect(Collectors.toMap(dy -> dy.get("sourceid"), Function.identity(), (x, y) -> y));

            // Each scheme's referenced aliases come from three sources: the service's field
            // lookup, its message config if any, and the rcuser value of each
            // rcrelationentryentity row.
            for (DynamicObject refSchemeDy : refSchemeDys) {
                Set<String> refFields = Sets.newHashSetWithExpectedSize(16);
                refFields.addAll(WarnSchemeService.getSchemeDyBCRefFieldAlias(refSchemeDy));

                DynamicObject msgConfig = schemeIdToMsgConf.get(refSchemeDy.getPkValue());
                if (msgConfig != null) {
                    refFields.addAll(WarnSchemeService.getMsgConfigRefFieldAlias(msgConfig));
                }

                /** 人员匹配规则明细 */
                DynamicObjectCollection detailEntry = refSchemeDy.getDynamicObjectCollection("rcrelationentryentity");
                if (detailEntry != null) {
                    refFields.addAll(detailEntry.stream().map(m -> m.getString("rcuser")).collect(Collectors.toSet()));
                }
                // Keyed by scheme name, so two schemes with the same name overwrite each other and
                // only the later set is kept.
                refFieldMap.put(refSchemeDy.getString("name"), refFields);
            }
        }
        /** 去除预警对象中仍有效的字段 */
        for (Map.Entry<String, Set<String>> entry : refFieldMap.entrySet()) {
            // After subtraction each set holds only references to removed fields. For example,
            // scheme A references {a,b,c} and {a,c} are kept, so A keeps {b} and refFieldAll
            // becomes {b}.
            entry.getValue().removeAll(fieldAliasSet);
            refFieldAll.addAll(entry.getValue());
        }

        if (!refFieldAll.isEmpty()) {
            /** 方案引用的字段已被移除，拦截并返回校验提示 */

            /** 勾选字段区移除的字段 */
            DynamicObject[] dbQueryFields = WarningSceneService.getInstance()
                .loadSceneQueryFieldsByFieldAlias(sceneObjPkId, refFieldAll);
            /** 这些移除的字段所选的实体 */
            Set<String> entityNumbers = Arrays.stream(dbQueryFields).map(e -> e.getString("entitynumber")).collect(Collectors.toSet());
            /** 这些实体中已没有勾选字段的实体 */
            Set<String> entityNumberRemain = Sets.newHashSetWithExpectedSize(16);
            // Entities of the removed fields minus the entities that still have a selected query
            // field; any left over had all their fields deselected.
            entityNumberRemain.addAll(entityNumbers);
            entityNumberRemain.removeAll(queryFields.stream().map(e -> e.getEntityNumber()).collect(Collectors.toSet()));

            /** 引用本次操作被删除字段的方案名集合 */
            Set<String> refSchemeNames = Sets.newHashSetWithExpectedSize(16);
            // Only schemes whose set is still non-empty after subtraction actually use a removed
            // field and are named in the message.
            for (Map.Entry<String, Set<String>> entry : refFieldMap.entrySet()) {
                if (entry.getValue().size() > 0) {
                    // 引用了本次操作被删除字段
                    refSchemeNames.add(entry.getKey());
                }
            }

            // At least one entity lost all its selected fields, so the message names the
            // referencing schemes.
            if (entityNumberRemain.size() > 0) {
                /** 如果实体下的字段全部取消勾选，才不能通过校验 */
                Set<String> entityNames = entityNumbers.stream().map(e -> EntityMetadataCache.getDataEntityType(e).getDisplayName().getLocaleValue()).collect(Collectors.toSet());
                this.getView().showTipNotification(MessageFormat.format(
                        ResManager.loadKDString("修改失败，预警方案{1}引用了此预警对象字段。",
                                "WarnSceneValidator_1", "hrmp-hrcs-warn-opplugin", new Object[0]),
                        String.join("”、“", entityNames), String.join("”、“", refSchemeNames)));
                return false;
            } else if (entityNumbers != null && entityNumbers.size() != 0) {
                Set<String> entityNames = entityNumbers.stream().map(e -> EntityMetadataCache.getDataEntityType(e).getDisplayName().getLocaleValue()).collect(Collectors.toSet());
                this.getView().showTipNotification(MessageFormat.format(
                        ResManager.loadKDString("“{0}”业务对象中的“{1}”字段取消选中失败，其已被预警方案“{2}”引用。",
                                "WarnSceneValidator_2",
                                "hrmp-hrcs-warn-opplugin", new Object[0]),
                        String.join("”、“", entityNames),
                        String.join("”、“", Arrays.stream(dbQueryFields).map(e -> e.getString("fieldname")).collect(Collectors.toList())),
                        String.join("”、“", refSchemeNames)));
                return false;
            } else {
                /** 被引用的是计算字段，提示被移除的计算字段名 */
                DynamicObject[] calculateFields = WarnCalcFieldService.getInstance().loadAllFieldCalFieldsBySourceId(sceneObjPkId);
                Set<String> calFieldNames = Arrays.stream(calculateFields).filter(e -> refFieldAll.contains(e.getString("number"))).map(e -> e.getString("name")).collect(Collectors.toSet());
                this.getView().showTipNotification(MessageFormat.format(
                        ResManager.loadKDString("“{0}”计算字段删除失败，该字段已被预警方案“{1}”引用。",
                                "WarnSceneValidator_6",
                                "hrmp-hrcs-warn-opplugin", new Object[0]),
                        String.join("”、“", calFieldNames),
                        String.join("”、“", refSchemeNames)));
                return false;
            }
        }
        return true;
    }

    /**
     * Callback for the data-source confirm box; DATA_SOURCE holds the source being switched to.
     */
    public void confirmChangeDataSource(int result) {
        String dataSource = getView().getPageCache().get(DATA_SOURCE);
        // Yes reloads the tree; any other result flips the cached value, so any value other than
        // "virtual", null included, becomes "virtual".
        if (result == MessageBoxResult.Yes.getValue()) {
            changeDataSource(dataSource);
        } else {
            if (HRStringUtils.equals(dataSource, "virtual")) {
                getView().getPageCache().put(DATA_SOURCE, "business");
            } else {
                getView().getPageCache().put(DATA_SOURCE, "virtual");
            }
        }
    }

    /**
     * 切换数据源，重新加载树节点
     * @param dataSource
     */
    private void changeDataSource(String dataSource) {
        // Builds the payload for the custom control: a method tag, the data-source tree and the
        // entities derived from that same tree.
        FieldDefineService fieldDefineService = new FieldDefineService();
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "changeDataSource");
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();
        dataMap.put("dataSource", dataSourceCloudBos);
        dataMap.put("entities", fieldDefineService.getAllEntities(dataSourceCloudBos));

        // A fresh timestamp makes this payload differ from any earlier one even when the tree is
        // unchanged.
        dataMap.put("time", new Date());
        CustomControl customcontrol = getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // Cleared after the new tree is sent, so until the control posts data again, validation
        // reports that no object is selected.
        clearEntityAndFields();
    }

    /**
     * When you switch the data source, synchronously empty the entities and fields stored in the cache
     */
    private void clearEntityAndFields() {
        // Also drops allFieldTreeNodes, a key this class never writes, together with the four keys
        // that getAllData fills.
        getView().getPageCache().remove("allFieldTreeNodes");
        getView().getPageCache().remove("joinEntities");
        getView().getPageCache().remove("entityRelations");
        getView().getPageCache().remove("queryFields");
        getView().getPageCache().remove("calculateFields");
    }

}
