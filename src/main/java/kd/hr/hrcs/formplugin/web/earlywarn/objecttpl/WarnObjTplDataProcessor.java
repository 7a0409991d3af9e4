/*
 * Collects the field-definition state that the custom control reports and keeps it in the view's
 * page cache as JSON under fixed keys: joinEntities, entityRelations, queryFields and
 * calculateFields. validateFieldDefineData reads those same keys back to check the selection step
 * before an operation proceeds. Switching between business and virtual data sources goes through a
 * confirmation callback. On Yes it sends the control a fresh data-source tree and then drops every
 * cached selection; otherwise it flips the cached source kind. The object number is also checked
 * against a letters, digits and underscore pattern when the user moves to the field-definition
 * tab.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

/**
 * 预警对象模板数据处理类
 *
 */
@SuppressWarnings("unchecked")
public class WarnObjTplDataProcessor extends WarnObjTplCommonProcessor {

    /**
     * Page-cache key for the current data source kind. Only the exact value "virtual" is treated
     * as the virtual source; "business" is written for the other kind. The key is read by
     * validation and by the switch confirmation.
     */
    private static final String DATA_SOURCE = "changeDataSourceConfirm_dataSource";

    public WarnObjTplDataProcessor(HRDataBaseEdit plugin) {
        super(plugin);
    }

    /**
     * Unpacks the control's JSON payload into the four cache entries and rewrites all of them on
     * every call. The requested operation is invoked only after all four are stored, so its
     * handlers read this payload rather than an older one.
     */
    public void getAllData(CustomEventArgs args) {
        // 把自定义控件传过来的参数进行存储
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);

        Object entityNodes = dataMap.get("entityNodes");
        // The entity nodes are cached as JSON text without being parsed here, so each later reader
        // parses them as WarnJoinEntityBo itself.
        String joinEntitiesStr = SerializationUtils.toJsonString(entityNodes);
        getView().getPageCache().put("joinEntities", joinEntitiesStr);

        // 获取关联实体关系集合
        List<WarnEntityRelationBo> entityRelationBos = Lists.newArrayListWithCapacity(10);
        // With no entity text, an empty relation list is still cached rather than leaving the key
        // absent.
        if (!HRStringUtils.isEmpty(joinEntitiesStr)) {
            List<WarnJoinEntityBo> queryEntityBos = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
            // Entities whose relation is null are dropped, so the relation list can be shorter
            // than the entity list.
            List<EntityRelationCommonBo> entityRelationCommonBos = queryEntityBos.stream().map(JoinEntityCommonBo::getEntityRelation).filter(Objects::nonNull).collect(Collectors.toList());
            entityRelationBos = WarnComplexObjTransferUtil.reverseEntityRelationBos(entityRelationCommonBos);
        }
        getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelationBos));

        // 获取实体字段集合
        Object queryFields = dataMap.get("queryFields");
        // getSelectedQueryFields turns the raw payload into the field list, and that list, not the
        // raw payload, is what gets cached.
        List<WarnQueryFieldBo> queryFieldBos = getSelectedQueryFields(queryFields);
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBos));

        // 获取计算字段集合
        Object calFields = dataMap.get("calFields");
        List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
        String calFieldsStr = SerializationUtils.toJsonString(calFields);
        // An empty serialised form leaves an empty list cached, matching the relation handling
        // above.
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calculateFieldBos = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
        }
        getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFieldBos));

        // 获取需要自动触发的操作
        String operate = (String) dataMap.get("operate");
        // Operate values map to operation keys: dataPreview runs previewdata, nextStep runs
        // nextstep and save runs save. Any other or absent value only refreshes the cache.
        if (HRStringUtils.equals(operate, "dataPreview")) {
            getView().invokeOperation("previewdata");
        } else if (HRStringUtils.equals(operate, "nextStep")) {
            getView().invokeOperation("nextstep");
        } else if (HRStringUtils.equals(operate, "save")) {
            getView().invokeOperation("save");
        }
    }

    /**
     * Checks the cached state in a fixed order: entities chosen, then a relation with conditions
     * and a join type for each non-main entity, then at least one field. It shows one tip and
     * returns false at the first failure. Lists start empty, so a missing cache entry counts as
     * nothing selected.
     */
    public boolean validateFieldDefineData(String op){
        List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
        List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
        List<WarnQueryFieldBo> queryFields = Collections.emptyList();
        List<WarnCalFieldBo> calculateFields = Collections.emptyList();

        String joinEntitiesStr = getView().getPageCache().get("joinEntities");
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        String entityRelationsStr = getView().getPageCache().get("entityRelations");
        String calculateFieldsStr = getView().getPageCache().get("calculateFields");

        if (!HRStringUtils.isEmpty(joinEntitiesStr)) {
            joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
        }
        if (!HRStringUtils.isEmpty(entityRelationsStr)) {
            entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
        }
        // 第一步没有选择任何
        if (HRStringUtils.isEmpty(joinEntitiesStr) || joinEntities.isEmpty()) {
            // 根据当前数据源给出提示
            String dataSource = getView().getPageCache().get(DATA_SOURCE);
            // The virtual-object wording is used only when the cached source is exactly "virtual";
            // any other or missing value gets the business-object wording.
            if (HRStringUtils.equals(dataSource, "virtual")) {
                getView().showTipNotification(ResManager.loadKDString("请选择虚拟对象后重试。", "WarnObjDataProcessor_17", "hrmp-hrcs-formplugin"));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择业务对象后重试。", "WarnObjDataProcessor_12", "hrmp-hrcs-formplugin"));
            }
            return false;
        }
        // 存在任意关联实体没设置关联关系
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            // Entities of type main are exempt from the relation check.
            if (HRStringUtils.equals(joinEntity.getType(), "main")) {
                continue;
            }
            // A relation matches when its join alias equals this entity's alias and its own entity
            // alias is non-empty; null entries are skipped.
            Optional<WarnEntityRelationBo> relationOptional = entityRelations.stream().filter(relation -> relation != null && !HRStringUtils.isEmpty(relation.getEntityAlias()) && HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias())).findAny();

            boolean noSet = false;
            if (relationOptional.isPresent()) {

                // The condition check below runs before the none flag takes effect. A none
                // relation with no conditions returns the conditions message, while a none
                // relation that has conditions returns the relation-not-set message.
                if (HRStringUtils.equals(relationOptional.get().getJoinType(), "none")) {
                    noSet = true;
                }

                EntityRelationCommonBo entityRelation = relationOptional.get();
                List<JoinConditionBo> conditions = entityRelation.getConditions();
                if (conditions == null || conditions.isEmpty() || HRStringUtils.isEmpty(
                        entityRelation.getJoinType())) {
                    getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系条件，请操作后重试。",
                            "WarnObjDataProcessor_24", "hrmp-hrcs-formplugin"));
                    return false;
                }
            } else {
                noSet = true;
            }
            if (noSet) {
                getView().showTipNotification(ResManager.loadKDString("存在业务对象未设置关联关系，请操作后重试。", "WarnObjDataProcessor_1", "hrmp-hrcs-formplugin"));
                return false;
            }
        }

        // 字段信息
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        }
        if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
            calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
        }

        // Query fields pass as soon as their list is non-empty. Only a selection made of
        // calculated fields alone is checked for an entry whose selected flag is set.
        if (queryFields.isEmpty() && calculateFields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。", "WarnObjDataProcessor_2", "hrmp-hrcs-formplugin"));
            return false;
        } else if (queryFields.isEmpty()) {
            boolean hasSelected = false;
            for (WarnCalFieldBo calculateField : calculateFields) {
                if (calculateField.getSelected()) {
                    hasSelected = true;
                    break;
                }
            }
            if (!hasSelected) {
                getView().showTipNotification(ResManager.loadKDString("请勾选字段后重试。", "WarnObjDataProcessor_2", "hrmp-hrcs-formplugin"));
                return false;
            }
            if (HRStringUtils.equals(op, "save")) {
                return true;
            }
        }
        return true;
    }

    /**
     * 切换数据源
     */
    public void confirmChangeDataSource(int result) {
        String dataSource = getView().getPageCache().get(DATA_SOURCE);
        // On Yes the cached source value is applied. On any other result it is flipped to the
        // opposite kind, so virtual becomes business and anything else, including a missing value,
        // becomes virtual.
        if (result == MessageBoxResult.Yes.getValue()) {
            changeDataSource(dataSource);
        } else {
            // 选择了取消，恢复为原来的数据源
            if(HRStringUtils.equals(dataSource, "virtual")) {
                getView().getPageCache().put(DATA_SOURCE, "business");
            } else {
                getView().getPageCache().put(DATA_SOURCE, "virtual");
            }
        }
    }

    /**
     * 切换数据源：业务与虚拟
     *
     * @param dataSource 数据源
     */
    private void changeDataSource(String dataSource) {
        // Sends the control a changeDataSource message holding the full data-source tree, every
        // entity derived from that tree, and a new Date so each payload differs from the previous
        // one.
        FieldDefineService fieldDefineService = new FieldDefineService();
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "changeDataSource");
        // 取出数据源树及全部实体一起传过去
        List<DataSourceCloudBo> dataSourceCloudBos = fieldDefineService.getDataSourceTree();
        dataMap.put("dataSource", dataSourceCloudBos);
        dataMap.put("entities", fieldDefineService.getAllEntities(dataSourceCloudBos));
        dataMap.put("time", new Date());
        CustomControl customcontrol = getView().getControl("customcontrolap");
        customcontrol.setData(dataMap);
        // Cached selections are cleared after the control is updated. Until the control reports
        // new entities, validateFieldDefineData fails with the choose-an-object tip.
        clearEntityAndFields();
    }

    /**
     * 切换数据源的时候需要把 已选的主实体实体、关联实体，关联关系，字段等都要清空
     */
    private void clearEntityAndFields() {
        // 把相关的信息清空一下
        getView().getPageCache().remove("allFieldTreeNodes");
        // Together these removals drop the field tree nodes, the entities, the relations and both
        // field lists, which are the keys getAllData writes and the field-definition code reads.
        getView().getPageCache().remove("joinEntities");
        getView().getPageCache().remove("entityRelations");
        getView().getPageCache().remove("queryFields");
        getView().getPageCache().remove("calculateFields");
    }

    /**
     * 切换到字段定义页签时，对象编码只允许由字母、数字和下划线“_”组成
     *
     * @param nextTab 要切换到的页签
     * @return true 符合规则  false 不符合规则
     */
    public boolean validateNumber(String nextTab) {
        boolean result = true;
        // Only a switch to the definefield tab is checked; any other tab passes. Because the
        // pattern uses *, an empty number also passes: "obj_01" passes and "obj-01" fails.
        if (HRStringUtils.equals(nextTab, "definefield")) {
            String number = (String) getModel().getValue("number");
            // 只能是字母数字下划线
            result = Pattern.matches("^[a-zA-Z0-9_]*$", number);
        }
        return result;
    }
}
