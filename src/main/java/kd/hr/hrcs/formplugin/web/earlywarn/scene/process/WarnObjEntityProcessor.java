/*
 * Drives the entity-design area of a warning scene form. It loads the selected object template's
 * join entities, entity relations, calculated fields and field tree into the page cache and pushes
 * them to the "customcontrolap" custom control. It also handles dragging in a new entity, deleting
 * an entity after reference checks and an optional confirmation, and opening the relation dialog
 * and applying what it returns. All methods share state through page cache keys such as
 * "joinEntities", "entityRelations", "calculateFields" and "allFieldTreeNodes". Entities are
 * placed by long numbers: the main entity is "0", and children are "0!1", "0!2", "0!1!1" and so
 * on.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 预警场景实体处理器
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjEntityProcessor extends WarnObjCommonProcessor {

    public WarnObjEntityProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * Rebuilds the whole control from the template stored in "warnobjtpl". With no template, every
     * entity and field cache key is cleared and the control is left untouched. Otherwise the
     * entities, relations and calculated fields are reloaded by template id, the field tree is
     * rebuilt, and one "reset" message is sent to the control.
     */
    public void resetCustomControl() {
        DynamicObject sceneDy = getModel().getDataEntity();
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        if (objTplDy == null) {
            getView().getPageCache().remove("joinEntities");
            getView().getPageCache().remove("queryFields");
            getView().getPageCache().remove("originQueryFields");
            getView().getPageCache().remove("entityRelations");
            getView().getPageCache().remove("calculateFields");
            getView().getPageCache().remove("warnObjRefByScheme");
            getView().getPageCache().remove("allQueryFields");
        } else {
            WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
            List<WarnJoinEntityBo> joinEntities = warnObjTplService.queryAndAssembleJoinEntities(objTplDy.getLong("id"));
            List<WarnQueryFieldBo> queryFields = warnObjTplService.queryAndAssembleQueryFields(objTplDy.getLong("id"));
            List<WarnEntityRelationBo> entityRelations =
                    warnObjTplService.queryAndAssembleEntityRelations(objTplDy.getLong("id"));
            // Gathers every field key referenced by a calculated field (filled at the
            // calculated-field load below) and passes it to the tree pruning step together with
            // the template's query fields.
            Set<String> refFieldKeys = Sets.newHashSetWithExpectedSize(16);
            // Attaches each relation to the join entity whose alias equals the relation's join
            // entity alias. An entity with no matching relation keeps whatever relation it already
            // had.
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                joinEntities.stream().filter(
                        entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelation.getJoinEntityAlias()))
                        .findAny().ifPresent(entityBo -> entityBo.setEntityRelation(entityRelation));
            }
            // Runs after the attachment loop and blanks any "RightJoin" join type, in line with
            // the relation dialog hiding the right-join option.
            for (WarnEntityRelationBo entityRelation : entityRelations) {
                if (HRStringUtils.equals(entityRelation.getJoinType(), "RightJoin")) {
                    entityRelation.setJoinType(null);
                }
            }
            getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntities));
            getView().getPageCache().put("entityRelations", SerializationUtils.toJsonString(entityRelations));
            WarnCalcFieldService expFieldService = WarnCalcFieldService.getInstance();
            List<WarnCalFieldBo> calculateFields =
                    expFieldService.loadAllFieldCalFieldsBySourceIdForScene(objTplDy.getLong("id"), false,
                            "warnfield");
            calculateFields.stream().forEach(field -> refFieldKeys.addAll(field.getRefEntityFields()));
            getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calculateFields));
            // The template's own query fields are kept under a separate key so that
            // validateDelEntity can check them alongside the scene's fields.
            getView().getPageCache().put("queryObjTplFields", SerializationUtils.toJsonString(queryFields));
            // The scene-level field caches are dropped so they do not mix with the new template.
            // While "queryFields" is absent, validateDelEntity returns true without checking
            // anything.
            getView().getPageCache().remove("allFieldTreeNodes");
            getView().getPageCache().remove("allQueryFields");
            getView().getPageCache().remove("queryFields");
            getView().getPageCache().remove("originQueryFields");
            FieldDefineService service = new FieldDefineService();
            service.setSetComplexType(true);
            service.setShowHRPersonQuery(true);
            List<FieldTreeNode> entityAllFields =
                    service.getEntityAllFields(WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
                            WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), null);

            // Collectors.toMap throws IllegalStateException if two template query fields share a
            // field alias, and it rejects null values. A missing entity number or field name
            // therefore fails the whole reset.
            Map<String, String> fieldMap =
                    queryFields.stream().collect(
                            Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getEntityNumber));
            Map<String, LocaleString> fieldNameMap =
                    queryFields.stream().collect(
                            Collectors.toMap(QueryFieldCommonBo::getFieldAlias, QueryFieldCommonBo::getFieldName));
            // Each top-level tree node is first pruned against the template fields and the
            // referenced keys, then renamed from fieldNameMap, so renaming only affects nodes that
            // survive the pruning.
            entityAllFields.forEach(e -> {
                WarningCommonUtils.deleteFieldTreeNode(e, fieldMap, refFieldKeys, true);
                WarningCommonUtils.changeFieldTreeNodeName(e, fieldNameMap);
            });
            setAllFieldsToCache(entityAllFields);

            Map<String, Object> dataMap =
                    assembleData(joinEntities, entityRelations, entityAllFields, calculateFields);
            CustomControl customcontrol = this.getView().getControl("customcontrolap");
            customcontrol.setData(dataMap);
        }
    }

    /**
     * Builds the payload for the control's "reset" method. It attaches relations again for "sub"
     * entities, works out the effective page status and caches it as "pageStatus", and in view
     * status disables every tree node and calculated field before they are sent.
     */
    private Map<String, Object> assembleData(List<WarnJoinEntityBo> joinEntities,
            List<WarnEntityRelationBo> entityRelations, List<FieldTreeNode> entityAllFields,
            List<WarnCalFieldBo> calculateFields) {
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if (HRStringUtils.equals(joinEntity.getType(), "sub")) {
                entityRelations.stream()
                        .filter(
                                relation -> HRStringUtils.equals(relation.getJoinEntityAlias(), joinEntity.getEntityAlias()))
                        .findAny().ifPresent(joinEntity::setEntityRelation);
            }
        }
        // 数据列表
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String statusParam = status.toString();
        // A preset scene is shown read-only even when the form was opened for editing. For
        // example, status EDIT with "issyspreset" true gives statusParam "VIEW", and the field
        // tree is then disabled below.
        if (status == OperationStatus.EDIT && (Boolean) getModel().getValue("issyspreset")) {
            statusParam = OperationStatus.VIEW.toString();
        }
        this.getView().getPageCache().put("pageStatus", statusParam);
        dataMap.put("status", statusParam);
        dataMap.put("entityNodes", joinEntities);
        if (HRStringUtils.equals(statusParam, OperationStatus.VIEW.toString())) {
            entityAllFields.forEach(this::disableFieldTreeNode);
            calculateFields.forEach(field -> field.setDisabled(Boolean.TRUE));
        }
        dataMap.put("fieldTreeNode", entityAllFields);
        dataMap.put("calFields", calculateFields);
        List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calculateFields);
        dataMap.put("refFieldAliasList", refFieldAliasList);
        dataMap.put("method", "reset");
        // 按报表模式展示
        dataMap.put("isReport", Boolean.TRUE);
        return dataMap;
    }

    /**
     * Depth-first recursion that disables a node and every descendant. A node whose children list
     * is null is treated as a leaf.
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
     * Handles an entity dropped onto the control; a template must already be selected. The dropped
     * entity is appended to the "joinEntities" cache, and a field tree is built for it. A "sub"
     * entity also gets a default relation to its parent. Only the new entity and its tree are sent
     * with method "addEntity".
     */
    public void dragEntity(CustomEventArgs args) {
        DynamicObject sceneDy = getModel().getDataEntity();
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        if (null == objTplDy) {
            this.getView().showTipNotification(ResManager.loadKDString("请先拖入预警对象模板。", "WarnObjEntityProcessor_1",
                    "hrmp-hrcs-warn-formplugin", new Object[0]));
            return;
        }
        WarnJoinEntityBo addJoinEntity =
                SerializationUtils.fromJsonString(args.getEventArgs(), WarnJoinEntityBo.class);
        // Entities added by dragging are never core entities; core ones come from the template.
        addJoinEntity.setCore(false);
        // Must run before the parent lookup and updateEntityRelationCache, because both read the
        // "joinEntities" cache written here.
        addJoinEntity(addJoinEntity);
        FieldTreeNode fieldTreeNode =
                addEntityFields(addJoinEntity.getEntityAlias(), addJoinEntity.getEntityNumber(),
                        addJoinEntity.getType());

        if (HRStringUtils.equals(addJoinEntity.getType(), "sub")) {
            WarnEntityRelationBo relationBo = new WarnEntityRelationBo();
            String parentLongNumber = addJoinEntity.getParentLongNumber();
            // The parent is the cached entity whose long number equals this entity's parent long
            // number. For example, parent "0!1" for a new entity "0!1!2". If no entity matches,
            // the relation's left entity number and alias stay unset.
            Optional<WarnJoinEntityBo> entityBoByLongNumber = getEntityBoByLongNumber(parentLongNumber);
            entityBoByLongNumber.ifPresent((leftEntity) -> {
                relationBo.setEntityNumber(leftEntity.getEntityNumber());
                relationBo.setEntityAlias(leftEntity.getEntityAlias());
            });
            // 添加默认关联关系，后续可能会被修改
            relationBo.setJoinType("none");
            relationBo.setJoinEntityNumber(addJoinEntity.getEntityNumber());
            // 添加别名，与实体别名保持一致
            relationBo.setJoinEntityAlias(addJoinEntity.getEntityAlias());
            // Sets the relation on the object sent to the control. The following call separately
            // writes it onto the copy held in the cache.
            addJoinEntity.setEntityRelation(relationBo);
            updateEntityRelationCache(relationBo);
        }

        // Only the new entity's tree is passed to setAllFieldsToCache, wrapped in a one-element
        // list.
        List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithCapacity(10);
        fieldTreeNodes.add(fieldTreeNode);
        setAllFieldsToCache(fieldTreeNodes);
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("fieldTreeNode", fieldTreeNode);
        dataMap.put("entityNode", addJoinEntity);
        dataMap.put("selectedFieldKeys", Collections.emptyList());
        dataMap.put("method", "addEntity");
        customcontrol.setData(dataMap);
    }

    /**
     * Deletes an entity at the control's request. The event args hold "entityInfo" and the current
     * "calFields". It collects the entity plus everything below it, stops if any field is still
     * referenced, and caches the entity under "deleteEntityInfo". It then marks the calculated
     * fields that would break and either confirms with the user or calls deleteEntityCustomEvent
     * directly.
     */
    public void delEntity(CustomEventArgs args) {
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(args.getEventArgs(), Map.class);
        Object entityInfo = dataMap.get("entityInfo");
        String entityInfoStr = SerializationUtils.toJsonString(entityInfo);
        WarnJoinEntityBo delWarnJoinEntityBo = JSON.parseObject(entityInfoStr, WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        List<WarnJoinEntityBo> delEntityAndSubEntityList = Lists.newArrayListWithCapacity(10);
        delEntityAndSubEntityList.add(delWarnJoinEntityBo);
        // 子实体需要找到其所有下级子实体
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "sub")) {
            String longNumber = delWarnJoinEntityBo.getLongNumber();
            // Descendants are matched on the long number plus "!". Deleting "0!2" therefore also
            // takes "0!2!1" and "0!2!1!3", but not "0!21". Entities with a null long number are
            // skipped.
            delEntityAndSubEntityList.addAll(
                    allJoinEntity.stream()
                            .filter(entityBo -> entityBo.getLongNumber() != null && entityBo.getLongNumber().startsWith(longNumber + "!"))
                            .collect(Collectors.toList()));
        } else {
            // 主实体的下级为其余所有实体
            delEntityAndSubEntityList.addAll(allJoinEntity.stream()
                    .filter(entityBo -> !HRStringUtils.equals(entityBo.getEntityAlias(), delWarnJoinEntityBo.getEntityAlias()))
                    .collect(Collectors.toList()));
        }

        //判断实体的字段是否被引用
        if (!validateDelEntity(delWarnJoinEntityBo, delEntityAndSubEntityList)) {
            return;
        }

        // Cached only after validation passes. deleteEntityCustomEvent, whether called now or from
        // a confirm callback, reads the entity from this key.
        this.getView().getPageCache().put("deleteEntityInfo", entityInfoStr);

        Set<String> isRefCalculateFields = Sets.newHashSetWithExpectedSize(16);
        // 获取计算字段列表
        Object calFields = dataMap.get("calFields");
        List<WarnCalFieldBo> calFieldBos = JSON.parseArray(SerializationUtils.toJsonString(calFields), WarnCalFieldBo.class);
        // Maps alias to entity number. A duplicate alias among the cached entities makes toMap
        // throw IllegalStateException.
        Map<String, String> entityAliasMap = allJoinEntity.stream().collect(
                Collectors.toMap(JoinEntityCommonBo::getEntityAlias, JoinEntityCommonBo::getEntityNumber));
        // A calculated field is marked when any of its referenced fields, written as
        // "alias.field", points at an entity being deleted. The inner break stops at the first
        // hit, since one hit is enough.
        for (WarnCalFieldBo calFieldBo : calFieldBos) {
            List<String> refEntityFields = calFieldBo.getRefEntityFields();
            for (String refFieldAlias : refEntityFields) {
                String[] split = refFieldAlias.split("\\.");
                String entityAlias = split[0];
                String entityNumber = entityAliasMap.get(entityAlias);
                boolean isRefDelete;
                // An alias that matches no cached entity counts as deleted only when the main
                // entity is being removed. For example, a reference "x.name" with unknown "x"
                // marks the field only for a main deletion.
                if (entityNumber == null) {
                    // 主实体不存在，则判断当前删除的是否为主实体
                    isRefDelete = HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main");
                } else {
                    isRefDelete = delEntityAndSubEntityList.stream()
                            .anyMatch(entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityAlias));
                }
                if (isRefDelete) {
                    isRefCalculateFields.add(calFieldBo.getFieldNumber());
                    break;
                }
            }
        }
        if (!isRefCalculateFields.isEmpty()) {
            // 存在引用字段，需要递归判断引用字段是否会引用了这些计算字段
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
                if (isOver) {
                    this.getView().getPageCache().put("delRefCalculateFieldNums",
                            SerializationUtils.toJsonString(isRefCalculateFields));
                    break;
                }
            }
        }

        // Deleting the main entity always asks first. A sub entity asks only when calculated
        // fields will go with it, and is otherwise deleted at once. The confirm results come back
        // to the plugin under the callback ids "deleteMainEntity" and "deleteEntity".
        if (HRStringUtils.equals("main", delWarnJoinEntityBo.getType())) {
            ConfirmCallBackListener deleteMainEntityConfirmListener =
                    new ConfirmCallBackListener("deleteMainEntity", this.getPlugin());
            this.getView()
                    .showConfirm(ResManager.loadKDString("删除该对象后，将清空所有配置，确定删除吗？", "WarnObjectEdit_3",
                            "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            deleteMainEntityConfirmListener);
        } else {
            if (!isRefCalculateFields.isEmpty()) {
                ConfirmCallBackListener deleteEntityConfirmListener =
                        new ConfirmCallBackListener("deleteEntity", this.getPlugin());
                this.getView().showConfirm(
                        ResManager.loadKDString("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？", "WarnObjectEdit_4",
                                "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        deleteEntityConfirmListener);
            } else {
                deleteEntityCustomEvent();
            }
        }
    }

    /**
     * Returns false, after showing a tip, when fields of the entity or its sub entities are still
     * used. It checks the scene's "queryFields" together with the template's "queryObjTplFields".
     * getControlRefFieldAlias fills schemeNames and returns the referencing aliases per control
     * scene. Message and reporting-relation schemes never block a deletion.
     */
    private boolean validateDelEntity(WarnJoinEntityBo delWarnJoinEntityBo, List<WarnJoinEntityBo> delEntityAndSubEntityList) {
        Set<String> schemeNames = Sets.newHashSetWithExpectedSize(16);
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        // With no scene query fields cached nothing is checked, even if template fields exist.
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return true;
        }
        List<WarnQueryFieldBo> queryFieldList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        // 预警对象模板的字段也参与校验
        String queryObjTplFieldsStr = this.getView().getPageCache().get("queryObjTplFields");
        if (HRStringUtils.isNotEmpty(queryObjTplFieldsStr)) {
            queryFieldList.addAll(JSON.parseArray(queryObjTplFieldsStr, WarnQueryFieldBo.class));
        }
        // 场景引用的字段集合
        Set<String> refAlias = Sets.newHashSetWithExpectedSize(16);
        List<String> controlSceneNames = Lists.newArrayListWithExpectedSize(6);
        Set<WarnQueryFieldBo> delWarnQueryFieldBos = Sets.newHashSetWithExpectedSize(queryFieldList.size());
        // 判断字段是否被引用
        if (HRStringUtils.equals(delWarnJoinEntityBo.getType(), "main")) {
            // For the main entity, fields are matched by entity number, ignoring case, rather than
            // by alias.
            delWarnQueryFieldBos = queryFieldList.stream().filter(
                    field -> delWarnJoinEntityBo.getEntityNumber().equalsIgnoreCase(field.getEntityNumber()))
                    .collect(Collectors.toSet());
            Set<String> fieldAlias =
                    delWarnQueryFieldBos.stream().map(field -> field.getFieldAlias()).collect(Collectors.toSet());
            // 校验字段是否被预警方案、预警消息方案和汇报关系所引用
            Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias =
                    getControlRefFieldAlias(schemeNames, fieldAlias, delWarnQueryFieldBos);
            for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
                Set<String> value = entry.getValue();
                refAlias.addAll(value);
                // 预警方案被引用，只需要提示方案名称即可，另外预警消息和汇报关系不控制删除
                if (value == null || value.isEmpty() || WarnSceneControlSceneEnum.MSG_SCHEME == entry.getKey() ||
                        WarnSceneControlSceneEnum.RC_RELATION_SCHEME == entry.getKey()) {
                    continue;
                }
                controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
            }
            // The main entity is reported under its own display name, and this single check
            // decides the result.
            return checkDelEntityRef(delWarnJoinEntityBo.getDisplayName(), schemeNames, controlSceneNames);
        }
        // For a sub entity, a field belongs to a deleted entity when the text before its first "."
        // equals, ignoring case, the alias of any entity in the deletion list.
        for (WarnJoinEntityBo joinEntityBo : delEntityAndSubEntityList) {
            delWarnQueryFieldBos.addAll(queryFieldList.stream().filter(
                    field -> joinEntityBo.getEntityAlias().equalsIgnoreCase(field.getFieldAlias().split("\\.")[0]))
                    .collect(Collectors.toSet()));
        }
        Set<String> fieldAlias =
                delWarnQueryFieldBos.stream().map(field -> field.getFieldAlias()).collect(Collectors.toSet());
        // 校验字段是否被预警方案、预警消息方案和汇报关系所引用
        Map<WarnSceneControlSceneEnum, Set<String>> allControlRefFieldAlias =
                getControlRefFieldAlias(schemeNames, fieldAlias, delWarnQueryFieldBos);
        for (Map.Entry<WarnSceneControlSceneEnum, Set<String>> entry : allControlRefFieldAlias.entrySet()) {
            Set<String> value = entry.getValue();
            refAlias.addAll(value);
            // 预警方案被引用，只需要提示方案名称即可，另外预警消息和汇报关系不控制删除
            if (value == null || value.isEmpty() || WarnSceneControlSceneEnum.MSG_SCHEME == entry.getKey() ||
                    WarnSceneControlSceneEnum.RC_RELATION_SCHEME == entry.getKey()) {
                continue;
            }
            controlSceneNames.add(entry.getKey().getDisplayName().loadKDString());
        }

        // schemeNames and controlSceneNames are the same on every pass, so the first entity in the
        // list, which is the deleted one itself, decides the result and gives its name in the
        // message.
        for (WarnJoinEntityBo joinEntityBo : delEntityAndSubEntityList) {
            if (!checkDelEntityRef(joinEntityBo.getDisplayName(), schemeNames, controlSceneNames)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows one tip and returns false when anything is referenced. The most specific case is
     * checked first: both schemes and control scenes, then control scenes only, then schemes only.
     * Multiple names are joined inside the message with the list separators shown.
     */
    private boolean checkDelEntityRef(String displayName, Set<String> schemeNames, List<String> controlSceneNames) {
        if (!controlSceneNames.isEmpty() && !schemeNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    MessageFormat.format("“{0}”业务对象删除失败，其字段已被预警方案“{1}”引用，并被用于{2}配置。", displayName, StringUtils.join(schemeNames, "”、“"), StringUtils.join(controlSceneNames, "、")),
                    "WarnObjectEdit_21", "hrmp-hrcs-warn-formplugin"));
            return false;
        }
        if (!controlSceneNames.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString(
                            MessageFormat.format("该实体或子实体下有字段被“{1}”引用。请先取消引用关系，再进行删除操作。", displayName, StringUtils.join(controlSceneNames, "、")),
                            "WarnObjectEdit_20", "hrmp-hrcs-warn-formplugin"));
            return false;
        }
        if (!schemeNames.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    MessageFormat.format("“{0}”业务对象删除失败，其字段已被预警方案“{1}”引用。", displayName, StringUtils.join(schemeNames, "”、“")),
                    "WarnObjectEdit_22", "hrmp-hrcs-warn-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Carries out the deletion stored by delEntity and sends method "confirmDelete" with the
     * remaining entities. For a sub entity it removes the entity and its descendants, renumbers
     * the later siblings, and drops their field tree nodes. For the main entity it clears all
     * entities and the related caches. It then removes the marked calculated fields from the
     * "calculateFields" cache.
     */
    public void deleteEntityCustomEvent() {
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "confirmDelete");
        String deleteEntityInfo = this.getView().getPageCache().get("deleteEntityInfo");
        WarnJoinEntityBo deleteWarnJoinEntityBo = JSON.parseObject(deleteEntityInfo, WarnJoinEntityBo.class);
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        // 删除对象 子对象
        // 调整子对象的层级
        if (HRStringUtils.equals(deleteWarnJoinEntityBo.getType(), "sub")) {
            // Collects the aliases of the deleted entity and its descendants, using the same long
            // number plus "!" match as delEntity.
            Set<String> delEntityAliasSet = allJoinEntity.stream()
                    .filter(joinEntity -> HRStringUtils.equals(joinEntity.getEntityAlias(), deleteWarnJoinEntityBo.getEntityAlias())
                            || (joinEntity.getLongNumber() != null && joinEntity.getLongNumber().startsWith(deleteWarnJoinEntityBo.getLongNumber() + "!")))
                    .map(JoinEntityCommonBo::getEntityAlias).collect(Collectors.toSet());
            allJoinEntity.removeIf(joinEntity -> delEntityAliasSet.contains(joinEntity.getEntityAlias()));
            // Despite its name, delSuffix is the parent prefix including the trailing "!". For
            // example, deleting "0!2" gives "0!". The shift list then holds every remaining entity
            // under that parent at any depth.
            String delSuffix =
                    deleteWarnJoinEntityBo.getLongNumber().substring(0,
                            deleteWarnJoinEntityBo.getLongNumber().lastIndexOf("!") + 1);
            List<WarnJoinEntityBo> shiftEntities =
                    allJoinEntity.stream().filter(joinEntity -> joinEntity.getLongNumber().startsWith(delSuffix)).collect(
                            Collectors.toList());
            // index is the position of the deleted entity's own segment, and delNumSp is its
            // value. For "0!2" these are index 1 and delNumSp 2.
            String[] delNumSpArr = deleteWarnJoinEntityBo.getLongNumber().split("!");
            int index = delNumSpArr.length - 1;
            int delNumSp = Integer.parseInt(delNumSpArr[index]);
            // Every entity whose segment at index is at or above the deleted number moves down by
            // one, so numbering stays gapless for sortEntities. For example, after deleting "0!2",
            // "0!3" becomes "0!2" and "0!3!1" becomes "0!2!1" with parent "0!2", while "0!1!2" is
            // left alone.
            for (WarnJoinEntityBo shiftEntity : shiftEntities) {
                String longNumber = shiftEntity.getLongNumber();
                String[] numSpArr = longNumber.split("!");
                int numSp = Integer.parseInt(numSpArr[index]);
                if (numSp < delNumSp) {
                    continue;
                }
                numSp = numSp - 1;
                List<String> newLongNumberList = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < numSpArr.length; i++) {
                    if (i == index) {
                        newLongNumberList.add(String.valueOf(numSp));
                    } else {
                        newLongNumberList.add(numSpArr[i]);
                    }
                }
                String newLongNumber = String.join("!", newLongNumberList);
                shiftEntity.setLongNumber(newLongNumber);
                // A result of exactly "0" clears the long number. Any other result sets the parent
                // long number to everything before the last "!".
                if (HRStringUtils.equals(newLongNumber, "0")) {
                    shiftEntity.setLongNumber(null);
                } else {
                    shiftEntity.setParentLongNumber(
                            newLongNumber.substring(0, newLongNumber.lastIndexOf("!")));
                }
            }
            dataMap.put("entityType", "sub");
            String allFieldTreeNodesStr = this.getView().getPageCache().get("allFieldTreeNodes");
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            for (String delEntityAlias : delEntityAliasSet) {
                // Field tree nodes are matched by alias prefix plus ".", so removing alias "a"
                // does not touch nodes of an alias such as "ab".
                fieldTreeNodes.removeIf(node -> node.getFieldAlias().startsWith(delEntityAlias + "."));
            }
            this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        } else {
            // Removing the main entity clears every entity, every cached field tree node and every
            // relation.
            allJoinEntity.clear();
            this.getView().getPageCache().remove("allFieldTreeNodes");
            this.getView().getPageCache().remove("entityRelations");
            dataMap.put("entityType", "main");
        }

        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
        dataMap.put("entityInfo", allJoinEntity);

        // 更新计算字段缓存
        String calFieldsStr = this.getView().getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            List<WarnCalFieldBo> calFieldList = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
            // Field numbers marked by delEntity are removed here. The remaining list is sent back,
            // re-cached, and its referenced aliases recomputed.
            String delRefCalculateFieldNumsStr = this.getView().getPageCache().get("delRefCalculateFieldNums");
            if (HRStringUtils.isNotEmpty(delRefCalculateFieldNumsStr)) {
                Set<String> delRefCalculateFieldNums =
                        (Set<String>) SerializationUtils.fromJsonString(delRefCalculateFieldNumsStr, Set.class);
                calFieldList.removeIf(calField -> delRefCalculateFieldNums.contains(calField.getFieldNumber()));
            }
            dataMap.put("calFields", calFieldList);
            this.getView().getPageCache().put("calculateFields", SerializationUtils.toJsonString(calFieldList));
            List<String> refFieldAliasList = getAllRefFieldAliasByCalField(calFieldList);
            dataMap.put("refFieldAliasList", refFieldAliasList);
        }

        customcontrol.setData(dataMap);
    }

    /**
     * Opens the relation dialog "hbp_setentityrelation" as a modal, starting from the clicked
     * relation JSON, which may be empty. The dialog's close callback goes to the plugin under the
     * same id. Preset scenes and relations whose source is "warnobjtpl" open read-only.
     * "pageStatus" "view" is also passed when the host form itself is in view status.
     */
    public void clickRelevance(CustomEventArgs args) {
        String warnEntityRelationBoStr = args.getEventArgs();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_setentityrelation");
        formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        WarnEntityRelationBo warnEntityRelationBo = null;
        if (HRStringUtils.isNotEmpty(warnEntityRelationBoStr)) {
            warnEntityRelationBo =
                    SerializationUtils.fromJsonString(warnEntityRelationBoStr,
                            WarnEntityRelationBo.class);
        }
        // 系统预置或来自预警对象模板的关联关系，弹窗以查看状态打开
        if (getModel().getValue("issyspreset") == Boolean.TRUE
                || warnEntityRelationBo != null && "warnobjtpl".equalsIgnoreCase(warnEntityRelationBo.getSource())) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_setentityrelation"));
        formShowParameter.setCustomParam("relation", warnEntityRelationBoStr);
        // Takes the first cached join entity as the main entity, so the "joinEntities" cache must
        // be non-empty when a relation is clicked.
        formShowParameter.setCustomParam("mainEntityAlias", getAllJoinEntity().get(0).getEntityAlias());
        // 隐藏右连接选项
        formShowParameter.setCustomParam("hideJoinType", "right");
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW ||
                getModel().getValue("issyspreset") == Boolean.TRUE ||
                warnEntityRelationBo != null && "warnobjtpl".equalsIgnoreCase(warnEntityRelationBo.getSource())) {
            formShowParameter.setCustomParam("pageStatus", "view");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Parses the dialog's returned relation from the JSON text of returnData. It stores the
     * relation on the matching cached entity, then sends it to the control with method
     * "setEntityRelation".
     */
    public void updateEntityRelation(Object returnData) {
        WarnEntityRelationBo entityRelationBo =
                SerializationUtils.fromJsonString(returnData.toString(),
                        WarnEntityRelationBo.class);
        updateEntityRelationCache(entityRelationBo);
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "setEntityRelation");
        dataMap.put("entityRelation", entityRelationBo);
        customcontrol.setData(dataMap);
    }

    /**
     * Re-reads "joinEntities" and sets the relation on an entity whose alias equals the relation's
     * join entity alias, then writes the list back. When no entity matches, the cache is rewritten
     * unchanged.
     */
    private void updateEntityRelationCache(WarnEntityRelationBo entityRelationBo) {
        List<WarnJoinEntityBo> allJoinEntity = getAllJoinEntity();
        allJoinEntity.stream().filter(
                        entityBo -> HRStringUtils.equals(entityBo.getEntityAlias(), entityRelationBo.getJoinEntityAlias())).findAny()
                .ifPresent(entityBo -> entityBo.setEntityRelation(entityRelationBo));
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(allJoinEntity));
    }

    /**
     * Appends to the cached list, starting a new list when the cache is empty. An entity already
     * present is not detected, so adding the same one twice stores it twice.
     */
    private void addJoinEntity(WarnJoinEntityBo addJoinEntity) {
        String entityStr = this.getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntityList;
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntityList = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        } else {
            joinEntityList = Lists.newArrayListWithCapacity(10);
        }
        joinEntityList.add(addJoinEntity);
        this.getView().getPageCache().put("joinEntities", SerializationUtils.toJsonString(joinEntityList));
    }

    /**
     * Builds the field tree for one entity, passing the main flag derived from the entity type.
     * Unlike resetCustomControl, the complex-type option is not set here.
     */
    private FieldTreeNode addEntityFields(String entityAlias, String entityNumber, String entityType) {
        boolean isMainEntity = HRStringUtils.equals(entityType, "main");
        FieldDefineService service = new FieldDefineService();
        service.setShowHRPersonQuery(true);
        return service.getEntityFiledBo(entityNumber, entityAlias, isMainEntity, null);
    }

    /**
     * Looks up a cached join entity by exact long number. It relies on "joinEntities" having been
     * written first, as addJoinEntity does in dragEntity.
     */
    private Optional<WarnJoinEntityBo> getEntityBoByLongNumber(final String longNumber) {
        String entityStr = this.getView().getPageCache().get("joinEntities");
        List<WarnJoinEntityBo> joinEntityList = JSON.parseArray(entityStr, WarnJoinEntityBo.class);
        return joinEntityList.stream().filter(entity -> HRStringUtils.equals(entity.getLongNumber(), longNumber))
                .findAny();
    }

    /**
     * 实体是否被引用过滤或交叉信息
     *
     * @param delWarnJoinEntityBo 待删除实体
     * @param refAlias 被引用的字段别名
     */
    private boolean isEntityRefDataFilterOrPivot(WarnJoinEntityBo delWarnJoinEntityBo, Set<String> refAlias) {
        // Returns true when a query field whose alias is in refAlias belongs to the given entity,
        // judged by the alias text before the first ".". It returns false with no scene query
        // fields or an empty refAlias. Despite its name, entityNums holds entity aliases.
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr) || refAlias.isEmpty()) {
            return false;
        }
        List<WarnQueryFieldBo> queryFieldList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        Set<String> entityNums = queryFieldList.stream().filter(field -> refAlias.contains(field.getFieldAlias()))
                .map(field -> field.getFieldAlias().split("\\.")[0]).collect(Collectors.toSet());
        return entityNums.contains(delWarnJoinEntityBo.getEntityAlias());
    }

    /**
     * Orders entities depth-first from the root "0". For example, "0!2", "0!1!1", "0" and "0!1"
     * come out as "0", "0!1", "0!1!1", "0!2". A duplicate long number makes toMap throw, and with
     * no "0" entity the first element is null.
     */
    public List<WarnJoinEntityBo> sortEntities(List<WarnJoinEntityBo> joinEntities) {
        List<WarnJoinEntityBo> result = Lists.newArrayListWithExpectedSize(joinEntities.size());
        Map<String, WarnJoinEntityBo> joinEntityMap =
                joinEntities.stream()
                        .collect(Collectors.toMap(JoinEntityCommonBo::getLongNumber, Function.identity()));
        WarnJoinEntityBo rootJoinEntity = joinEntityMap.get("0");
        result.add(rootJoinEntity);
        findSub("0", joinEntityMap, result);
        return result;
    }

    private void findSub(String parentLongNumber, Map<String, WarnJoinEntityBo> joinEntityMap,
            List<WarnJoinEntityBo> sortedResult) {
        // Each child found is removed from the map, so no entity can be added twice. Once the map
        // is empty, further recursion stops at once.
        if (joinEntityMap.isEmpty()) {
            return;
        }
        // Children are tried as 1, 2, 3 and so on, stopping at the first missing number. With
        // "0!1" and "0!3" but no "0!2", "0!3" is left out of the result. That is why
        // deleteEntityCustomEvent closes gaps after a deletion.
        int i = 1;
        while (true) {
            String longNum = parentLongNumber + "!" + i;
            WarnJoinEntityBo childJoinEntity = joinEntityMap.remove(longNum);
            if (childJoinEntity == null) {
                return;
            }
            sortedResult.add(childJoinEntity);
            findSub(longNum, joinEntityMap, sortedResult);
            i++;
        }
    }

}
