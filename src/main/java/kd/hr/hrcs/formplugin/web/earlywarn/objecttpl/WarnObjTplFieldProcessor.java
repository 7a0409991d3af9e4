/*
 * Edits the field list of the template's field-definition step by reading and rewriting JSON lists
 * in the page cache: queryFields, calculateFields, allFieldTreeNodes and originQueryFields. A
 * rename opens a modal dialog, and its result is pushed to the custom control and applied to the
 * cached tree nodes and query fields by alias. setFieldComplexType, setFieldControlType and
 * setBaseDataIdFields each fill in or add query fields and write the list back, so their effects
 * build on one another. setBaseDataIdFields decides which fields are base data from their complex
 * type, so it depends on setFieldComplexType having filled in missing types. The selected-row
 * handler copies a split primary key into the fromentity and bizapp model fields.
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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 预警对象模板字段处理类
 *
 */
@ExcludeFromJacocoGeneratedReport
@SuppressWarnings("unchecked")
public class WarnObjTplFieldProcessor extends WarnObjTplCommonProcessor {

    public WarnObjTplFieldProcessor(HRDataBaseEdit basePlugin) {
        super(basePlugin);
    }

    /**
     * Opens the rename form modally and forwards the raw event args. When calculated fields are
     * cached, it also passes a JSON list of their names. The close-callback action id equals the
     * form id, so the owning plugin can recognise this dialog's return.
     */
    public void openModifyFieldPage(CustomEventArgs args) {
        FormShowParameter parameter = new FormShowParameter();
        // 打开字段名修改页面
        parameter.setFormId("hbp_modifyfieldname");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modifyFieldNameParams", args.getEventArgs());
        String allCalFieldStr = getView().getPageCache().get("calculateFields");
        if (HRStringUtils.isNotEmpty(allCalFieldStr)) {
            List<WarnCalFieldBo> warnCalFieldBos = JSON.parseArray(allCalFieldStr, WarnCalFieldBo.class);
            List<LocaleString> calFieldNames = warnCalFieldBos.stream().map(WarnCalFieldBo::getFieldName).collect(Collectors.toList());
            parameter.setCustomParam("calFieldNames", SerializationUtils.toJsonString(calFieldNames));
        }
        parameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hbp_modifyfieldname"));
        getView().showForm(parameter);
    }

    /**
     * 弹出界面后 修改字段名
     *
     * @param returnData 名称修改后的值
     */
    public void setFieldNewName(Object returnData) {
        // The control is told about the rename first, then the cached tree nodes and query fields
        // are updated by alias, so the cache carries the same name as the control.
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "modifyFieldName");
        dataMap.put("data", returnData);
        customcontrol.setData(dataMap);

        // 返回的实体
        ModifyFieldNameBo bo = (ModifyFieldNameBo) returnData;
        // 修改字段树中对应字段的名称
        String treeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(treeNodeStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(treeNodeStr, FieldTreeNode.class);
            // findAny renames at most one tree node per alias.
            fieldTreeNodes.stream().filter(node -> HRStringUtils.equals(bo.getFieldAlias(), node.getFieldAlias()))
                    .findAny().ifPresent(node -> node.setName(bo.getName()));
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        }

        // 设置已预选 字段的名称
        String queryFieldStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldStr)) {
            // 由于本次修改了字段名称，所以需要记录字段别名
            String changeNameAliasStr = getView().getPageCache().get("changeNameQueryFieldAlias");
            List<String> changeNameFieldAliasList;
            if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
                changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
            } else {
                changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(1);
            }
            changeNameFieldAliasList.add(bo.getFieldAlias());
            getView().getPageCache().put("changeNameQueryFieldAlias", SerializationUtils.toJsonString(changeNameFieldAliasList));

            List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldStr, WarnQueryFieldBo.class);
            // Only the matching query field is renamed; calculated fields in the cache are left as
            // they are.
            warnQueryFieldBoList.stream().filter(fieldBo -> HRStringUtils.equals(bo.getFieldAlias(), fieldBo.getFieldAlias()))
                    .findAny().ifPresent(fieldBo -> fieldBo.setFieldName(bo.getName()));
            getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBoList));
        }
    }

    /**
     * Fills complexType only for query fields that lack one and keeps existing values. A field
     * with no base data number becomes NORMAL; any other takes the type AnalyseObjectUtil derives
     * from its base data number.
     */
    public void setFieldComplexType(){
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if(HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }

        List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        // 普通字段
        for (WarnQueryFieldBo queryField : warnQueryFieldBoList) {
            if(queryField.getComplexType() == null) {
                String baseDataNum = queryField.getBaseDataNum();
                if(HRStringUtils.isEmpty(baseDataNum)) {
                    queryField.setComplexType(FieldComplexType.NORMAL.getValue());
                    continue;
                }
                String baseDataType = AnalyseObjectUtil.getBaseDataType(baseDataNum);
                queryField.setComplexType(baseDataType);
            }
        }
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBoList));
    }

    public void setFieldControlType(){
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if(HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        // The same JSON is parsed twice. The common-type copy goes to AnalyseObjectUtil to have
        // control types filled in, while the Warn-type copy keeps the Warn-specific properties and
        // is the one written back.
        List<QueryFieldCommonBo> queryFieldCommonBoList = JSON.parseArray(queryFieldsStr, QueryFieldCommonBo.class);
        AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);

        List<WarnQueryFieldBo> warnQueryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBoList) {
            // Fields that already have a control type keep it. The rest copy the value from the
            // common copy with the same alias, or stay empty if none matches.
            if(HRStringUtils.isNotEmpty(warnQueryFieldBo.getControlType())) {
                continue;
            }
            queryFieldCommonBoList.stream().filter(field -> HRStringUtils.equals(field.getFieldAlias(), warnQueryFieldBo.getFieldAlias()))
                    .findAny().ifPresent(field -> warnQueryFieldBo.setControlType(field.getControlType()));
        }

        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBoList));
    }

    /**
     * 基础资料需要默认加上 id 字段，因为展示用的的文本，
     * 需要用 id 进行二次查询
     *
     * @param virtualEntity 是否虚拟对象（当前未使用）
     */
    public void setBaseDataIdFields(boolean virtualEntity) {
        // Both early returns, for no cached query fields and for no cached field tree, leave the
        // cache unchanged.
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        List<WarnQueryFieldBo> warnQueryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);

        String originalQueryFieldStr = getView().getPageCache().get("originQueryFields");
        // Entries from originQueryFields are preferred when an id field has to be added, so such a
        // field reuses that stored definition instead of being rebuilt from the tree.
        Map<String, WarnQueryFieldBo> originalFieldMap = Collections.emptyMap();
        if(HRStringUtils.isNotEmpty(originalQueryFieldStr)) {
            List<WarnQueryFieldBo> origWarnQueryFieldBos = JSON.parseArray(originalQueryFieldStr, WarnQueryFieldBo.class);
            originalFieldMap = origWarnQueryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }

        String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            return;
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);

        // 构建字段树和查询字段的 一一对应
        Map<String, WarnQueryFieldBo> warnQueryFieldBoMap = warnQueryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        Map<String, FieldTreeNode> treeNodeMap = fieldTreeNodes.stream().collect(Collectors.toMap(FieldTreeNode::getFieldAlias, treeNode -> treeNode));


        // 重新组装字段，基础资料默认加上 id 字段
        List<WarnQueryFieldBo> newWarnQueryFieldBoList = Lists.newArrayListWithCapacity(10);
        Set<String> addAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBos) {
            // 是基础资料类型
            if (AnalyseObjectUtil.isBaseDataType(warnQueryFieldBo.getComplexType())) {
                String fieldAlias = warnQueryFieldBo.getFieldAlias();
                // The id alias replaces the last dotted segment, so "e.dept.name" becomes
                // "e.dept.id". A base-data field whose alias already ends in .id maps to itself,
                // is found among the selected fields and adds nothing.
                fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
                WarnQueryFieldBo originQueryField = originalFieldMap.get(fieldAlias);
                // containsKey is tested first, so ids that are already selected never enter
                // addAlias. The set then stops "e.dept.name" and "e.dept.number" from both adding
                // "e.dept.id".
                if (!warnQueryFieldBoMap.containsKey(fieldAlias) && addAlias.add(fieldAlias)) {
                    // 说明你是基础资料类型且不存在于已选字段中
                    if(originQueryField != null) {
                        newWarnQueryFieldBoList.add(originQueryField);
                        continue;
                    }
                    // Without a stored copy, the id field is built from the tree node of that
                    // alias, copying its naming, entity, path, value type, complex and control
                    // types and base-data attributes.
                    FieldTreeNode fieldTreeNode = treeNodeMap.get(fieldAlias);
                    WarnQueryFieldBo newWarnQueryFieldBo = new WarnQueryFieldBo();
                    newWarnQueryFieldBo.setFieldName(fieldTreeNode.getName());
                    newWarnQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                    newWarnQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                    newWarnQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                    newWarnQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                    newWarnQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                    newWarnQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                    newWarnQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                    newWarnQueryFieldBo.setControlType(fieldTreeNode.getControlType());
                    newWarnQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                    newWarnQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                    // 是否虚拟字段，用于后续过滤
                    newWarnQueryFieldBo.setVirtualEntityField(false);
                    newWarnQueryFieldBoList.add(newWarnQueryFieldBo);
                }
            }
        }
        // Added id fields are appended after all existing ones, and the cache is written only when
        // at least one was added.
        if (newWarnQueryFieldBoList.isEmpty()) {
            return;
        }
        warnQueryFieldBos.addAll(newWarnQueryFieldBoList);
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(warnQueryFieldBos));
    }

    /**
     * 根据选中行设置来源实体和业务应用
     *
     * @param returnData 选中行集合
     */
    public void setFromEntityAndBizApp(Object returnData) {
        // 返回是实例对象
        if (returnData instanceof ListSelectedRowCollection) {
            // Only a ListSelectedRowCollection is handled; any other return value changes nothing.
            ListSelectedRowCollection selectedRows = ((ListSelectedRowCollection) returnData);
            // Each row overwrites both model fields, so with several rows the last one decides.
            for (ListSelectedRow row : selectedRows) {
                Object keyValue = row.getPrimaryKeyValue();
                if (keyValue != null) {
                    // The key is split on "__", so "ent__app" sets fromentity to ent and bizapp to
                    // app. A key without the separator, or with more than one, sets only
                    // fromentity and leaves bizapp as it was.
                    String[] keys = String.valueOf(keyValue).split("__");
                    getView().getModel().setValue("fromentity", keys[0]);
                    if (keys.length == 2) {
                        getView().getModel().setValue("bizapp", keys[1]);
                    }
                } else {
                    // A row whose primary key is null clears both fromentity and bizapp.
                    getView().getModel().setValue("fromentity", null);
                    getView().getModel().setValue("bizapp", null);
                }
            }
        }
    }
}
