/*
 * Keeps the field settings of the warning-scene edit page in the page cache as JSON strings. Each
 * method reads one or more cached lists ("queryFields", "allFieldTreeNodes", "calculateFields",
 * "originQueryFields"), parses them with fastjson, changes the parsed objects and writes the list
 * back. Renaming takes two steps: openModifyFieldPage opens the modal rename form with a close
 * callback, and setFieldNewName applies the returned result to the custom control, the field tree
 * and the query fields. setFieldComplexType, setFieldControlType and setBaseDataIdFields each add
 * data to the cached query fields. setBaseDataIdFields reads each field's complex type, which
 * setFieldComplexType fills in where it is missing. setFromEntityAndBizApp copies a list selection
 * into the model.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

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
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

/**
 * WarnSceneEdit 界面字段设置相关的处理器 <br>
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjFieldProcessor extends WarnObjCommonProcessor {

    public WarnObjFieldProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    /**
     * 修改字段名称
     */
    public void openModifyFieldPage(CustomEventArgs args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_modifyfieldname");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The event's argument string is passed to the rename form as it is, under
        // "modifyFieldNameParams".
        parameter.setCustomParam("modifyFieldNameParams", args.getEventArgs());
        // 将所有计算字段名放入参数, 用于新字段名的校验
        String allCalFieldStr = this.getView().getPageCache().get("calculateFields");
        // When no calculated fields are cached, "calFieldNames" is not set at all rather than sent
        // as an empty list.
        if (HRStringUtils.isNotEmpty(allCalFieldStr)) {
            List<WarnCalFieldBo> calFieldBos = JSON.parseArray(allCalFieldStr, WarnCalFieldBo.class);
            List<LocaleString> calFieldNames =
                    calFieldBos.stream().map(WarnCalFieldBo::getFieldName).collect(Collectors.toList());
            parameter.setCustomParam("calFieldNames", SerializationUtils.toJsonString(calFieldNames));
        }
        // The callback's action id is the same string as the form id, so the plugin's close
        // handling receives the rename result under "hbp_modifyfieldname".
        parameter.setCloseCallBack(new CloseCallBack(this.getPlugin(), "hbp_modifyfieldname"));
        this.getView().showForm(parameter);
    }

    /**
     * Expects returnData to be a ModifyFieldNameBo. It is first sent unchanged to the
     * "customcontrolap" control as method "modifyFieldName", and only then cast.
     */
    public void setFieldNewName(Object returnData) {
        CustomControl customControl = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "modifyFieldName");
        dataMap.put("data", returnData);
        customControl.setData(dataMap);

        ModifyFieldNameBo bo = (ModifyFieldNameBo)returnData;
        // 修改字段树中的字段名
        String treeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(treeNodeStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(treeNodeStr, FieldTreeNode.class);
            // findAny renames at most one node. When no alias matches, the list is left as it was
            // but is still written back.
            fieldTreeNodes.stream()
                    .filter(node -> HRStringUtils.equals(bo.getFieldAlias(), node.getFieldAlias()))
                    .findAny()
                    .ifPresent(node -> node.setName(bo.getName()));
            // The renamed node lives only in the freshly parsed list, so without this put the new
            // name would be lost from the cache.
            this.getView()
                    .getPageCache()
                    .put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        }
        // 修改查询字段名称
        String queryFieldStr = this.getView().getPageCache().get("queryFields");
        // Aliases are recorded as renamed only when query fields are cached. With no "queryFields"
        // entry, neither cache key is touched.
        if (HRStringUtils.isNotEmpty(queryFieldStr)) {
            // 修改了字段名的字段别名缓存起来
            String changeNameAliasStr = this.getView().getPageCache().get("changeNameQueryFieldAlias");
            List<String> changeNameFieldAliasList;
            // A missing or empty cache entry starts a new list.
            if (HRStringUtils.isNotEmpty(changeNameAliasStr)) {
                changeNameFieldAliasList = JSON.parseArray(changeNameAliasStr, String.class);
            } else {
                changeNameFieldAliasList = Lists.newArrayListWithExpectedSize(1);
            }
            // The alias is appended even if it is already listed, so renaming the same field twice
            // records it twice.
            changeNameFieldAliasList.add(bo.getFieldAlias());
            this.getView()
                    .getPageCache()
                    .put("changeNameQueryFieldAlias", SerializationUtils.toJsonString(changeNameFieldAliasList));
            List<WarnQueryFieldBo> queryFieldBoList = JSON.parseArray(queryFieldStr, WarnQueryFieldBo.class);
            // As with the tree nodes, only the first query field with the alias is renamed, and
            // the whole list is stored again.
            queryFieldBoList.stream()
                    .filter(fieldBo -> HRStringUtils.equals(bo.getFieldAlias(), fieldBo.getFieldAlias()))
                    .findAny()
                    .ifPresent(fieldBo -> fieldBo.setFieldName(bo.getName()));
            this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBoList));
        }
    }

    /**
     * 设置查询字段的复杂类型, 如单选字段, 多选字段, 基础资料字段(有id). 在为查询字段添加基础资料字段的id字段时使用
     */
    public void setFieldComplexType() {
        // With no cached query fields there is nothing to classify, so the cache is left
        // unchanged.
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        List<WarnQueryFieldBo> queryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        for (WarnQueryFieldBo queryField : queryFieldBoList) {
            // Only fields without a complex type get one. Values that are already set are kept.
            if (queryField.getComplexType() == null) {
                String baseDataNum = queryField.getBaseDataNum();
                // A field with no base data number is marked NORMAL. Any other field takes the
                // type that AnalyseObjectUtil derives from its base data number.
                if (HRStringUtils.isEmpty(baseDataNum)) {
                    queryField.setComplexType(FieldComplexType.NORMAL.getValue());
                    continue;
                }
                String baseDataType = AnalyseObjectUtil.getBaseDataType(baseDataNum);
                queryField.setComplexType(baseDataType);
            }
        }
        // The whole list is written back even when every field already had a type.
        this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBoList));
    }

    /**
     * 设置查询字段的字段控件
     */
    public void setFieldControlType() {
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        // The same JSON is parsed twice. The QueryFieldCommonBo copy is passed to
        // AnalyseObjectUtil.setFieldControlType to fill in control types. The WarnQueryFieldBo
        // copy is the one stored back, and it takes those control types by alias.
        List<QueryFieldCommonBo> queryFieldCommonBoList = JSON.parseArray(queryFieldsStr, QueryFieldCommonBo.class);
        // 设置控件类型
        AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);
        // 查询字段赋值控件类型
        List<WarnQueryFieldBo> queryFieldBoList = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        for (WarnQueryFieldBo queryFieldBo : queryFieldBoList) {
            // 已经有控件, 不需要再次设置
            if (HRStringUtils.isNotEmpty(queryFieldBo.getControlType())) {
                continue;
            }
            // A field whose alias has no match in the computed list keeps its empty control type.
            queryFieldCommonBoList.stream()
                .filter(field -> HRStringUtils.equals(field.getFieldAlias(), queryFieldBo.getFieldAlias()))
                .findAny()
                .ifPresent(field -> queryFieldBo.setControlType(field.getControlType()));
        }
        this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBoList));
    }

    /**
     * 基础资料对象类型查询字段增加 XXX.id 字段, 用于查询时返回基础资料的id
     *
     * @param virtualEntity
     *            未使用
     */
    public void setBaseDataIdFields(boolean virtualEntity) {
        // Every field from the cached list is kept. Missing ".id" siblings of base-data fields are
        // appended, and nothing is removed.
        String queryFieldsStr = this.getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        List<WarnQueryFieldBo> queryFieldBos = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
        // 初始字段集合, 添加基础资料id字段时, 原先存在该字段的话使用原字段对象
        String originalQueryFieldStr = this.getView().getPageCache().get("originQueryFields");
        // With no original fields the map stays empty, so each new id field is built from its tree
        // node.
        Map<String, WarnQueryFieldBo> originalFieldMap = Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(originalQueryFieldStr)) {
            List<WarnQueryFieldBo> originalQueryFieldBos =
                    JSON.parseArray(originalQueryFieldStr, WarnQueryFieldBo.class);
            // Collectors.toMap throws IllegalStateException on a duplicate key, so aliases must be
            // unique in each of the three lists turned into maps.
            originalFieldMap = originalQueryFieldBos.stream()
                    .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }
        // 字段树节点, 用于构建新增的id字段
        String fieldTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
        // Without cached tree nodes no id field is added, even if the query fields contain
        // base-data fields.
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            return;
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        Map<String, WarnQueryFieldBo> queryFieldBoMap = queryFieldBos.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        Map<String, FieldTreeNode> treeNodeMap =
                fieldTreeNodes.stream().collect(Collectors.toMap(FieldTreeNode::getFieldAlias, treeNode -> treeNode));

        // 存在基础资料字段, 则补充其id字段
        List<WarnQueryFieldBo> newQueryFieldBoList = Lists.newArrayListWithCapacity(10);
        Set<String> addAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnQueryFieldBo queryFieldBo : queryFieldBos) {
            if (AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType())) {
                String fieldAlias = queryFieldBo.getFieldAlias();
                // Replaces the last path segment with "id". For example, "org.name" becomes
                // "org.id" and "a.b.number" becomes "a.b.id". The alias must contain a dot,
                // because substring(0, -1) throws StringIndexOutOfBoundsException.
                fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
                WarnQueryFieldBo originQueryField = originalFieldMap.get(fieldAlias);
                // Skips an id field that is already queried or already added in this pass. So
                // "org.name" and "org.number" together add "org.id" only once.
                if (!queryFieldBoMap.containsKey(fieldAlias) && addAlias.add(fieldAlias)) {
                    // An id field that was in the original query fields is reused as it was,
                    // keeping its earlier settings.
                    if (originQueryField != null) {
                        newQueryFieldBoList.add(originQueryField);
                        continue;
                    }
                    // A tree node must exist for the id alias. Otherwise fieldTreeNode is null and
                    // the next line throws NullPointerException.
                    FieldTreeNode fieldTreeNode = treeNodeMap.get(fieldAlias);
                    WarnQueryFieldBo newQueryFieldBo = new WarnQueryFieldBo();
                    newQueryFieldBo.setFieldName(fieldTreeNode.getName());
                    newQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                    newQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                    newQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                    newQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                    newQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                    newQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                    newQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                    newQueryFieldBo.setControlType(fieldTreeNode.getControlType());
                    newQueryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                    newQueryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());
                    newQueryFieldBo.setVirtualEntityField(false);
                    newQueryFieldBoList.add(newQueryFieldBo);
                }
            }
        }
        // When nothing was added, the cache is not rewritten.
        if (newQueryFieldBoList.isEmpty()) {
            return;
        }
        // New id fields are appended after all existing query fields.
        queryFieldBos.addAll(newQueryFieldBoList);
        this.getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBos));
    }

    public void setFromEntityAndBizApp(Object returnData) {
        // Other return types are ignored. Every selected row is written in turn, so with several
        // rows the last one wins.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            for (ListSelectedRow row : selectedRows) {
                Object keyValue = row.getPrimaryKeyValue();
                if (keyValue != null) {
                    // The key is split on "__". For example, "abc__xyz" sets fromentity "abc" and
                    // bizapp "xyz". A key without "__", or with more than one, sets only
                    // fromentity and leaves bizapp unchanged.
                    String[] keys = String.valueOf(keyValue).split("__");
                    this.getView().getModel().setValue("fromentity", keys[0]);
                    if (keys.length == 2) {
                        this.getView().getModel().setValue("bizapp", keys[1]);
                    }

                } else {
                    // A row with no primary key clears both fields.
                    this.getView().getModel().setValue("fromentity", null);
                    this.getView().getModel().setValue("bizapp", null);
                }
            }
        }
    }
}
