/*
 * Handles the business-object nodes of an early-warning object template designer: dropping an
 * entity in, deleting one after checking and confirmation, editing an entity relation in a dialog,
 * and ordering entities by long number. Every step shares state through page-cache JSON entries,
 * chiefly "joinEntities", "allFieldTreeNodes", "calculateFields" and "queryFields", and reports
 * back by handing a map with a "method" key to the "customcontrolap" custom control. Deletion
 * takes two calls: delEntity validates and stores "deleteEntityInfo" and
 * "delRefCalculateFieldNums", and deleteEntityCustomEvent then reads them and removes the
 * entities. Long numbers are "0" for the main entity and "0!1", "0!1!2" and so on below it.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 预警方案对象设计 业务对象节点逻辑
 */
public class WarnObjTplEntityProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplEntityProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * Deserializes the dropped entity from the event JSON, caches it, builds its field tree and,
     * for a "sub" entity, creates and caches a relation to its parent. Then it sends an
     * "addEntity" message carrying the field tree and the entity node to the custom control.
     */
    public void dragEntity(CustomEventArgs args) {
        WarnJoinEntityBo addJoinEntity = SerializationUtils.fromJsonString(args.getEventArgs(),
                WarnJoinEntityBo.class);
        // The flag must be set before addJoinEntity, because that call serializes the entity into
        // "joinEntities" at once, and later changes to this object do not reach the cached copy.
        addJoinEntity.setCore(true);
        // 添加实体到缓存
        addJoinEntity(addJoinEntity);
        // 添加实体的字段
        FieldTreeNode fieldTreeNode =
            addEntityFields(addJoinEntity.getEntityAlias(), addJoinEntity.getEntityNumber(), addJoinEntity.getType());
        if (HRStringUtils.equals(addJoinEntity.getType(), "sub")) {
            // 如果是子实体，添加关系
            WarnEntityRelationBo relationBo = new WarnEntityRelationBo();
            // 左侧实体
            String parentLongNumber = addJoinEntity.getParentLongNumber();
            // Reads the cache after the new entity was added, so the lookup sees every entity. If
            // no entity has the parent long number, the relation's left side stays unset.
            Optional<WarnJoinEntityBo> entityBoByLongNumber = getEntityBoByLongNumber(parentLongNumber);
            // The parent becomes the left-hand side of the relation, and the dropped entity
            // becomes the right-hand join side.
            entityBoByLongNumber.ifPresent(leftEntity -> {
                relationBo.setEntityNumber(leftEntity.getEntityNumber());
                relationBo.setEntityAlias(leftEntity.getEntityAlias());
            });
            // 关联类型和右侧实体
            relationBo.setJoinType("none");
            relationBo.setJoinEntityNumber(addJoinEntity.getEntityNumber());
            relationBo.setJoinEntityAlias(addJoinEntity.getEntityAlias());
            // The relation is stored on this in-memory object for the message sent to the control.
            // The next call puts it on the copy already serialized into the cache, found by the
            // join alias.
            addJoinEntity.setEntityRelation(relationBo);
            updateEntityRelationCache(relationBo);
        }
        // The single field tree is wrapped in a list because the inherited setAllFieldsToCache
        // takes a list of trees.
        List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithCapacity(10);
        fieldTreeNodes.add(fieldTreeNode);
        // 更新所有字段
        setAllFieldsToCache(fieldTreeNodes);
        // 封装数据
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        // 实体对应的字段
        dataMap.put("fieldTreeNode", fieldTreeNode);
        // 添加的实体节点
        dataMap.put("entityNode", addJoinEntity);
        // A newly added entity starts with no fields selected.
        dataMap.put("selectedFieldKeys", Collections.EMPTY_LIST);
        // 方法类型
        dataMap.put("method", "addEntity");
        customcontrol.setData(dataMap);
    }

    /**
     * Event args carry "entityInfo" (the node being deleted) and "calFields" (the current
     * calculated fields). The method gathers the node and all its descendants, validates, finds
     * the calculated fields that depend on them directly or indirectly, and then confirms or
     * deletes at once.
     */
    public void delEntity(CustomEventArgs args) {
        // 要删除的节点
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        Object entityInfo = dataMap.get("entityInfo");
        String entityInfoStr = SerializationUtils.toJsonString(entityInfo);
        WarnJoinEntityBo delWarnJoinEntityBo =
            JSON.parseObject(entityInfoStr, WarnJoinEntityBo.class);
        // 校验能否删除
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        List<WarnJoinEntityBo> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delWarnJoinEntityBo);
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "sub")) {
            String longNumber = delWarnJoinEntityBo.getLongNumber();
            // The trailing "!" keeps the match to real descendants: deleting "0!2" collects
            // "0!2!1" and "0!2!1!3", but not "0!20".
            delEntityAndSubEntityList.addAll(allJoinEntity.stream()
                .filter(entityBo -> entityBo.getLongNumber() != null && entityBo.getLongNumber().startsWith(longNumber + "!"))
                .collect(Collectors.toList()));
        } else {
            // 主实体的下级为其余所有实体
            delEntityAndSubEntityList.addAll(allJoinEntity.stream()
                .filter(entityBo -> !HRStringUtils.equals(entityBo.getEntityAlias(), delWarnJoinEntityBo.getEntityAlias()))
                .collect(Collectors.toList()));
        }
        // If validation fails, a notification has already been shown, and nothing is cached or
        // changed.
        if (!validateDelEntity(delWarnJoinEntityBo, delEntityAndSubEntityList)) {
            return;
        }
        // 待删除实体信息
        this.getView().getPageCache().put("deleteEntityInfo", entityInfoStr);
        // 删除预警方案中被引用的计算字段提示
        Object calFields = dataMap.get("calFields");
        List<WarnCalFieldBo> calFieldBos =
            JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
        // Maps alias to entity number. Aliases must be unique here, because Collectors.toMap
        // throws IllegalStateException on a duplicate key.
        Map<String, String> entityAliasMap = allJoinEntity.stream()
            .collect(Collectors.toMap(JoinEntityCommonBo::getEntityAlias, JoinEntityCommonBo::getEntityNumber));
        // 被直接引用的计算字段
        Set<String> isRefCalculateFields = Sets.newHashSetWithExpectedSize(16);
        // First pass: a calculated field is directly affected when any of its "alias.field"
        // references, such as "e2.name" giving "e2", points at an entity being deleted.
        for (WarnCalFieldBo calFieldBo : calFieldBos) {
            List<String> refEntityFields = calFieldBo.getRefEntityFields();
            for (String refFieldAlias : refEntityFields) {
                String[] split = refFieldAlias.split("\\.");
                String entityAlias = split[0];
                // 要删除的实体是否是被引用字段的实体
                String entityNumber = entityAliasMap.get(entityAlias);
                boolean isRefDelete;
                // An alias absent from the joined entities counts as a hit only when the main
                // entity is being deleted.
                if (entityNumber == null) {
                    // 被引用的实体别名在allJoinEntity中没有找到，按主实体处理
                    isRefDelete = HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main");
                } else {
                    isRefDelete = delEntityAndSubEntityList.stream()
                        .anyMatch(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityAlias));
                }
                if (isRefDelete) {
                    isRefCalculateFields.add(calFieldBo.getFieldNumber());
                    // One matching reference is enough to mark the field, so its remaining
                    // references are skipped.
                    break;
                }
            }
        }
        if (!isRefCalculateFields.isEmpty()) {
            // Fixed-point pass for indirect references. Each scan marks at most one more field
            // that references a marked field, then restarts. For example, if A uses the deleted
            // entity, B uses A and C uses B, the scans add B, then C, then a final scan adds
            // nothing and ends the loop. It ends because each restart grows the set, and the set
            // cannot exceed calFieldBos.
            while (true) {
                boolean isOver = true;
                for (WarnCalFieldBo calFieldBo : calFieldBos) {
                    if (isRefCalculateFields.contains(calFieldBo.getFieldNumber())) {
                        continue;
                    }
                    List<WarnCalFieldBo> refCalculateFields = calFieldBo.getRefCalculateFields();
                    if (refCalculateFields.stream()
                            .anyMatch(calField -> isRefCalculateFields.contains(calField.getFieldNumber()))) {
                        isRefCalculateFields.add(calFieldBo.getFieldNumber());
                        isOver = false;
                        break;
                    }
                }
                // Only a scan that finds nothing new reaches this point. The full set is cached
                // for deleteEntityCustomEvent, which drops these fields after deletion.
                if (isOver) {
                    // 全部扫描完了，并且没有找到新的被间接引用字段
                    // 缓存给删除事件使用
                    this.getView().getPageCache().
                            put("delRefCalculateFieldNums", SerializationUtils.toJsonString(isRefCalculateFields));
                    break;
                }
            }
        }
        // 如果是主实体，要提示
        if (HRStringUtils.equals("main", delWarnJoinEntityBo.getType())) {
            // Deleting the main entity always asks for confirmation under the callback key
            // "deleteMainEntity", because it clears the whole configuration.
            ConfirmCallBackListener deleteMainEntityConfirmListener =
                new ConfirmCallBackListener("deleteMainEntity", this.getPlugin());
            this.getView().showConfirm(ResManager.loadKDString("删除该对象后，将清空所有配置，确定删除吗？", "WarnObjectEdit_3", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, deleteMainEntityConfirmListener);
        } else if (!isRefCalculateFields.isEmpty()) {
            // 如果删除的是子实体，且有被计算字段引用，要提示
            ConfirmCallBackListener deleteEntityConfirmListener =
                new ConfirmCallBackListener("deleteEntity", this.getPlugin());
            // A sub entity whose removal takes calculated fields with it asks for confirmation
            // under "deleteEntity".
            this.getView().showConfirm(ResManager.loadKDString("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？", "WarnObjectEdit_4", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, deleteEntityConfirmListener);
        } else {
            // A sub entity with no dependent calculated fields is deleted at once, with no prompt.
            deleteEntityCustomEvent();
        }
    }

    /**
     * 1、判断字段是否被预警场景引用，引用则无法删除并提示
     * 2、判断是否被场景页面控件引用，引用则无法删除并提示被哪里引用了
     *
     * @param delWarnJoinEntityBo 待删除的最外层的业务对象
     * @param delEntityAndSubEntityList 待删除的业务对象及其子业务对象
     * @return true 可以删除；false 不可删除
     */
    private boolean validateDelEntity(WarnJoinEntityBo delWarnJoinEntityBo, List<WarnJoinEntityBo> delEntityAndSubEntityList) {
        // 被报表字段引用
        Set<String> refByReportFieldAliasList =
            WarnObjTplService.getInstance().getRefByFieldAliasCollection((Long)this.getModel().getValue("id"));
        // 场景用到的所有页面控件引用关系  Map<场景页面, Set<被引用的字段别名>>
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias = getAllControlRefFieldAlias();
        // 删除的实体是主实体
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main")) {
            // 1、判断是否被预警场景引用
            if (!refByReportFieldAliasList.isEmpty()) {
                // For the main entity, any field referenced by the saved scheme blocks the delete,
                // whichever entity owns that field.
                this.getView().showTipNotification(ResManager.loadKDString("预警场景下有字段被引用，不可删除，请取消引用关系后操作重试。", "WarnObjectEdit_10", "hrmp-hrcs-formplugin", new Object[0]));
                return false;
            }
            // 2、判断是否被场景页面控件引用
            List<String> controlSceneNames = Lists.newArrayListWithExpectedSize(3);
            // Collects the display names of every scene page whose control reference set is
            // non-empty. Those names are joined with "、" in the message below.
            for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
                Set<String> value = entry.getValue();
                if (value != null && !value.isEmpty()) {
                    controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
                }
            }
            if (!controlSceneNames.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("预警场景下有字段被{0}引用，不可删除，请取消引用关系后操作重试。", StringUtils.join(controlSceneNames, "、")), "WarnObjectEdit_13", "hrmp-hrcs-formplugin", new Object[0]));
                return false;
            }
        } else {
            // 删除的是子实体，需要被删除的实体和子实体的所有字段都不能被引用
            for (WarnJoinEntityBo joinEntityBo : delEntityAndSubEntityList) {
                // 被预警方案引用的字段
                if (isEntityRefDataFilterOrPivot(joinEntityBo, Sets.newHashSet(refByReportFieldAliasList))) {
                    // For a sub entity, only references whose alias prefix matches this entity and
                    // also appear among the cached query fields block the delete. A mutable copy
                    // of the reference set is passed in.
                    this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("“{0}”业务对象删除失败，其字段已被预警方案引用。", joinEntityBo.getDisplayName()), "WarnObjectEdit_19", "hrmp-hrcs-warn-formplugin", new Object[0]));
                    return false;
                }
                // 被场景页面控件引用的字段
                List<String> controlSceneNames = Lists.newArrayListWithExpectedSize(3);
                for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
                    Set<String> value = entry.getValue();
                    // Null or empty reference sets are skipped before the entity check, which
                    // would also return false for an empty set.
                    if (value != null && !value.isEmpty() && isEntityRefDataFilterOrPivot(joinEntityBo, value)) {
                        controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
                    }
                }
                if (!controlSceneNames.isEmpty()) {
                    // Stops at the first entity in the list that fails. Entities earlier in the
                    // list have already passed both checks.
                    this.getView().showTipNotification(ResManager.loadKDString(MessageFormat.format("该实体或子实体下有字段被“{1}”引用。请先取消引用关系，再进行删除操作。", joinEntityBo.getDisplayName(), StringUtils.join(controlSceneNames, "、")), "WarnObjectEdit_20", "hrmp-hrcs-warn-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        // Reached only when no entity in the list is referenced.
        return true;
    }

    /**
     * Carries out the delete that delEntity prepared, reading "deleteEntityInfo" from the cache,
     * so delEntity must have run first. It updates "joinEntities", the field trees and the
     * calculated fields, then sends a "confirmDelete" message with the remaining entities to the
     * control.
     */
    public void deleteEntityCustomEvent() {
        // 执行删除实体操作
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "confirmDelete");
        // 刷新实体
        String deleteEntityInfo = this.getView().getPageCache().get("deleteEntityInfo");
        WarnJoinEntityBo deleteWarnJoinEntityBo =
            JSON.parseObject(deleteEntityInfo, WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        // 子实体要删除自己及子实体的字段
        if (HRStringUtils.equals(deleteWarnJoinEntityBo.getType(), "sub")) {
            // Collects the aliases of the deleted entity and every descendant, matched by the
            // "longNumber!" prefix. These aliases are also used below to drop their fields.
            Set<String> delEntityAliasSet = allJoinEntity.stream()
                .filter(
                    joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), deleteWarnJoinEntityBo.getEntityAlias())
                        || (joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(deleteWarnJoinEntityBo.getLongNumber() + "!")))
                .map(JoinEntityCommonBo::getEntityAlias).collect(Collectors.toSet());
            allJoinEntity.removeIf(joinEntity -> delEntityAliasSet.contains(joinEntity.getEntityAlias()));
            // 重排 longnumber
            String delSuffix = deleteWarnJoinEntityBo.getLongNumber().substring(0, deleteWarnJoinEntityBo.getLongNumber().lastIndexOf("!") + 1);
            // This includes the siblings' descendants, whose long numbers carry the same segment
            // that shifts.
            List<WarnJoinEntityBo> subEntityList = allJoinEntity.stream()
                .filter(joinEntity -> joinEntity.getLongNumber().startsWith(delSuffix)).collect(Collectors.toList());
            // 被删除实体在长编码中的层级及序号
            String[] delNumSpArr = deleteWarnJoinEntityBo.getLongNumber().split("!");
            // The deleted entity's position is the last segment at this depth: for "0!2!3", index
            // is 2 and delNumSp is 3.
            int index = delNumSpArr.length - 1;
            int delNumSp = Integer.parseInt(delNumSpArr[index]);
            // 待重排索引序号
            for (WarnJoinEntityBo joinEntityBo : subEntityList) {
                String longNumber = joinEntityBo.getLongNumber();
                String[] numSpArr = longNumber.split("!");
                int numSp = Integer.parseInt(numSpArr[index]);
                // Siblings numbered before the deleted one keep their numbers. No sibling can
                // equal it, because it was removed above.
                if (numSp < delNumSp) { // 整个删除的前面一个，不用处理
                    continue;
                }
                // Later siblings and their subtrees move up one place: "0!2!4" becomes "0!2!3",
                // and "0!2!4!1" becomes "0!2!3!1". Without this, findSub would stop at the gap and
                // lose them.
                numSp--; // 整体前移一个顺序
                List<String> newLongNumberList = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < numSpArr.length; i++) {
                    if (i == index) {
                        newLongNumberList.add(String.valueOf(numSp));
                    } else {
                        newLongNumberList.add(numSpArr[i]);
                    }
                }
                String newLongNumber = String.join("!", newLongNumberList);
                joinEntityBo.setLongNumber(newLongNumber);
                if (HRStringUtils.equals(newLongNumber, "0")) {
                    // 长编码为0，说明主实体
                    joinEntityBo.setLongNumber(null);
                } else {
                    // The parent long number is everything before the last "!": "0!2!3!1" gives
                    // "0!2!3".
                    joinEntityBo.setParentLongNumber(newLongNumber.substring(0, newLongNumber.lastIndexOf("!")));
                }
            }
            dataMap.put("entityType", "sub");
            // 删除该实体的所有字段
            String allFieldTreeNodesStr = this.getView().getPageCache().get("allFieldTreeNodes");
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            for (String delEntityAlias : delEntityAliasSet) {
                // A field belongs to an entity when its alias starts with "entityAlias.".
                fieldTreeNodes.removeIf(node -> node.getFieldAlias().startsWith(delEntityAlias + "."));
            }
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // 删除主实体
            allJoinEntity.clear();
            // 所有字段
            this.getView().getPageCache().remove("allFieldTreeNodes");
            // 实体关系
            this.getView().getPageCache().remove("entityRelations");
            // Deleting the main entity empties the entity list and drops the cached fields and
            // relations.
            dataMap.put("entityType", "main");
        }
        // Writes the remaining entities back so later lookups and sortEntities see the new long
        // numbers.
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        dataMap.put("entityInfo", allJoinEntity);
        // 设置计算字段
        String calFieldsStr = this.getView().getPageCache().get("calculateFields");
        // Calculated fields are trimmed and resent only when some are cached.
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldList = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // 筛选掉间接引用到被删除实体的字段
            String delRefCalculateFieldNumsStr = this.getView().getPageCache().get("delRefCalculateFieldNums");
            if (HRStringUtils.isNotEmpty(delRefCalculateFieldNumsStr)) {
                Set<String> delRefCalculateFieldNums =
                    SerializationUtils.fromJsonString(delRefCalculateFieldNumsStr, Set.class);
                // Drops the calculated fields that delEntity found to depend on the deleted
                // entities.
                calFieldList.removeIf(calField -> delRefCalculateFieldNums.contains(calField.getFieldNumber()));
            }
            dataMap.put("calFields", calFieldList);
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calFieldList));
            // 设置被引用字段
            List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calFieldList);
            dataMap.put("refFieldAliasList", refFieldAliasList);
        }
        customcontrol.setData(dataMap);
    }

    /**
     * Opens the "hbp_setentityrelation" dialog as a modal form, passing the relation JSON from the
     * event and the main entity alias. The dialog's result arrives through the close callback of
     * the same name.
     */
    public void clickRelevance(CustomEventArgs args) {
        // 获取实体关联关系
        String warnEntityRelationBoStr = args.getEventArgs();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_setentityrelation");
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        // A system-preset record forces the dialog into view status, whatever the host form's
        // status is.
        if ((Boolean)this.getModel().getValue("issyspreset") == Boolean.TRUE) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_setentityrelation"));
        formShowParameter.setCustomParam("relation", warnEntityRelationBoStr);
        formShowParameter.setCustomParam("mainEntityAlias",
            getAllJoinEntity().get(0).getEntityAlias());
        // The dialog is told to hide the "right" join type.
        formShowParameter.setCustomParam("hideJoinType", "right");
        if ((this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW)
            || ((Boolean)this.getModel().getValue("issyspreset") == Boolean.TRUE)) {
            // A view-status form or a preset record also gets "pageStatus" set to "view".
            formShowParameter.setCustomParam("pageStatus", "view");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Deserializes the relation returned by the dialog, stores it on the cached entity and sends a
     * "setEntityRelation" message so the control redraws that link.
     */
    public void updateEntityRelation(Object returnData) {
        WarnEntityRelationBo relationBo =
            SerializationUtils.fromJsonString(returnData.toString(), WarnEntityRelationBo.class);
        updateEntityRelationCache(relationBo);
        // 刷新实体关联关系
        // 封装数据
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "setEntityRelation");
        dataMap.put("entityRelation", relationBo);
        customcontrol.setData(dataMap);
    }

    /**
     * The relation belongs to its right-hand entity, matched by join alias. If no alias matches,
     * the cache is rewritten unchanged.
     */
    private void updateEntityRelationCache(WarnEntityRelationBo relationBo) {
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        // 更新对象关系
        allJoinEntity.stream()
            .filter(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(),
                relationBo.getJoinEntityAlias()))
            .findAny().ifPresent(entityBo -> entityBo.setEntityRelation(relationBo));
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
    }

    /**
     * 添加实体到 已添加对象列表
     *
     * @param addJoinEntity 要添加的实体
     */
    private void addJoinEntity(WarnJoinEntityBo addJoinEntity) {
        // Appends to the cached entity list. An empty or absent cache entry starts a new list.
        String entityStr = this.getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntities;
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntities = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        } else {
            joinEntities = Lists.newArrayListWithCapacity(10);
        }
        joinEntities.add(addJoinEntity);
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
    }

    /**
     * 添加实体的字段
     *
     * @param entityAlias 实体别名
     * @param entityNumber 实体编码
     * @param entityType 实体类型
     * @return 返回树形结构
     */
    private FieldTreeNode addEntityFields(String entityAlias, String entityNumber, String entityType) {
        // Only a "main" type marks the entity as main for the field service.
        boolean isMainEntity = HRStringUtils.equals(entityType, "main");
        FieldDefineService service = new FieldDefineService();
        // Person query fields are shown in the built tree.
        service.setShowHRPersonQuery(true);
        return service.getEntityFiledBo(entityNumber, entityAlias, isMainEntity, null);
    }

    private Optional<WarnJoinEntityBo> getEntityBoByLongNumber(String longNumber) {
        // Reads the cached list directly. The cache entry must already exist, which holds in
        // dragEntity because addJoinEntity runs first.
        String entityStr = this.getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntities = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        return joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getLongNumber(), longNumber))
            .findAny();
    }

    /**
     * 判断某实体的字段是否有被引用
     * @param delWarnJoinEntityBo 待判断的实体
     * @param refAlias 被引用的字段
     * @return true 用到了；false 没用到
     */
    private boolean isEntityRefDataFilterOrPivot(WarnJoinEntityBo delWarnJoinEntityBo, Set<String> refAlias) {
        // Returns false when no query fields are cached or the reference set is empty. Otherwise
        // it takes the alias prefix of every query field whose alias is referenced and checks the
        // entity alias against them. For example, refAlias {"e2.name"} with query field "e2.name"
        // gives {"e2"}, so it returns true for alias "e2".
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr) || refAlias.isEmpty()) {
            return false;
        }
        List<WarnQueryFieldBo> queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        Set<String> entityNums = queryFields.stream()
            .filter(field -> refAlias.contains(field.getFieldAlias()))
            .map(field -> field.getFieldAlias().split("\\.")[0])
            .collect(Collectors.toSet());
        return entityNums.contains(delWarnJoinEntityBo.getEntityAlias());
    }

    /**
     * Orders entities depth first from the root "0": {"0","0!1","0!1!1","0!2"} comes out as 0,
     * 0!1, 0!1!1, 0!2. Long numbers must be unique, because Collectors.toMap throws on a duplicate
     * key.
     */
    public List<WarnJoinEntityBo> sortEntities(List<WarnJoinEntityBo> joinEntities) {
        List<WarnJoinEntityBo> result = Lists.newArrayListWithExpectedSize(joinEntities.size());
        Map<String, WarnJoinEntityBo> joinEntityMap =
            joinEntities.stream().collect(Collectors.toMap(JoinEntityCommonBo::getLongNumber, Function.identity()));
        // 找根节点
        WarnJoinEntityBo rootEntity = joinEntityMap.get("0");
        result.add(rootEntity);
        findSub("0", joinEntityMap, result);
        return result;
    }

    /**
     * Tries children "parent!1", "parent!2" and so on, stopping at the first number missing. It
     * recurses into each child before moving to the next sibling.
     */
    private void findSub(String parentLongNumber, Map<String, WarnJoinEntityBo> joinEntityMap, List<WarnJoinEntityBo> sortedResult) {
        if (joinEntityMap.isEmpty()) {
            return;
        }
        int i = 1;
        WarnJoinEntityBo entityBo;
        while (true) {
            String longNum = parentLongNumber + "!" + i;
            // Removing each visited entity means it is emitted once. Any entity after a gap in the
            // numbering is never reached, which is why deletion renumbers siblings.
            entityBo = joinEntityMap.remove(longNum);
            if (entityBo == null) {
                break;
            } else {
                sortedResult.add(entityBo);
            }
            findSub(longNum, joinEntityMap, sortedResult);
            i++;
        }
    }

}
