/*
 * Runs the step-by-step warning-scene edit form. It works out the tab before or after the current
 * one and shows the buttons each step needs. It sends request maps through setData to the
 * front-end "customcontrolap" control, asking for the entered data or a jump to step 2.
 * updateFormStatus puts the bill view into add-new or edit mode, based on whether the entity came
 * from the database and on the form's audit setting. changeObjTplCheck refuses to replace the
 * object template while schemes reference the scene, or while a data filter or common conditions
 * are set; otherwise it asks for confirmation, which comes back to the plugin as
 * "clickWarnObjTpl". clearDataFilterTable asks the data-filter control to refresh its list.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.WarnSceneCommonEdit;

/**
 * WarnSceneEdit界面表单处理器 <br>
 *
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjFormProcessor extends WarnObjCommonProcessor {

    private static final Log LOGGER = LogFactory.getLog(WarnObjFormProcessor.class);

    public WarnObjFormProcessor(WarnSceneCommonEdit plugin) {
        super(plugin);
    }

    public WarnObjFormProcessor(HRDataBaseEdit plugin) {
        super(plugin);
    }

    public void sendFlagForGetAllData(String operationKey, String nextTab) {
        // 获取全部填写的数据
        CustomControl customControl = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "getAllData");
        dataMap.put("operate", "nextStep");
        // Defaults to operate "nextStep" with a Date. For example, "save" changes only operate and
        // keeps the Date, while "previewdata" or next tab "filterdata" replace the time with epoch
        // milliseconds. "previewdata" is checked first, so it wins over the next-tab case.
        dataMap.put("time", new Date());
        if (HRStringUtils.equals(operationKey, "previewdata")) {
            dataMap.put("operate", "dataPreview");
            dataMap.put("time", System.currentTimeMillis());
        } else if (HRStringUtils.equals(operationKey, "save")) {
            dataMap.put("operate", "save");
        } else if (HRStringUtils.equals(nextTab, "filterdata")) {
            dataMap.put("operate", "nextStep");
            dataMap.put("time", System.currentTimeMillis());
        }
        // Holds the request thread for 500 ms before sending. If the wait is interrupted, the
        // exception is logged and the data is still sent.
        try {
            // 延迟一下再setData
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
            LOGGER.error(ex);
        }
        customControl.setData(dataMap);
    }

    public void sendFlagForToStep2() {
        // 跳转到指定步骤
        CustomControl customControl = this.getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "toStep2");
        // A new random UUID makes each "toStep2" map different from the previous one.
        dataMap.put("uuid", UUID.randomUUID());
        customControl.setData(dataMap);
    }

    public String getNextTab(Tab tab) {
        // 当前页签key
        String currentTab = tab.getCurrentTab();
        // 页签集合
        List<Control> items = tab.getItems();
        // Stays null when the current tab is the last item or is not found. For example, with
        // items [defineobj, definefield, filterdata] and current tab definefield, the result is
        // filterdata.
        String nextTab = null;
        boolean foundCurrent = false; // 标记是否找到当前选中的标签
        for (Control item : items) {
            if (foundCurrent) {
                nextTab = item.getKey(); // 如果已经找到当前选中的标签，则下一个标签就是我们需要的
                break;
            }
            if (HRStringUtils.equals(currentTab, item.getKey())) {
                foundCurrent = true; // 标记找到了当前选中的标签
            }
        }
        return nextTab;
    }

    /**
     * 获取上一个页签
     */
    public String getLastTab(Tab tab) {
        // 当前页签key
        String currentTab = tab.getCurrentTab();
        // 页签集合
        List<Control> items = tab.getItems();
        // Needs at least one tab, because get(0) throws on an empty list. When the first tab is
        // current, there is no previous tab and null is returned.
        String lastTab = items.get(0).getKey();

        if (HRStringUtils.equals(lastTab, currentTab)) {
            return null;
        }

        // Keeps the key of the tab before each one checked. For example, with [defineobj,
        // definefield, filterdata] and current tab filterdata, the result is definefield.
        for (int i = 1; i < items.size(); i++) {
            if (HRStringUtils.equals(currentTab, items.get(i).getKey())) {
                return lastTab;
            }
            lastTab = items.get(i).getKey();
        }

        // Reached only when the current tab is not among the items, in which case the key of the
        // last item is returned.
        return lastTab;
    }

    public void setVisibleForBtn(String tab, IFormView view) {
        // Tab keys other than these three leave every button's visibility unchanged.
        if (HRStringUtils.equals(tab, "defineobj")) {
            // 定义预警对象(定义对象)界面
            // 下一步按钮可见
            view.setVisible(true, "nextstepbtn");
            // 上一步, 数据预览, 保存不可见
            view.setVisible(false, "laststepbtn", "previewbtn", "bar_save");
        } else if (HRStringUtils.equals(tab, "definefield")) {
            // 定义预警字段界面
            // 上一步, 下一步, 数据预览按钮可见
            view.setVisible(true, "laststepbtn", "nextstepbtn", "previewbtn");
            // 保存不可见
            view.setVisible(false, "bar_save");
        } else if (HRStringUtils.equals(tab, "filterdata")) {
            // 定义预警数据过滤界面
            // 上一步, 保存按钮可见
            view.setVisible(true, "laststepbtn", "bar_save");
            // 数据预览, 下一步不可见
            view.setVisible(false, "previewbtn", "nextstepbtn");
        }
    }

    public void updateFormStatus() {
        // The entity type name doubles as the form id for the audit lookup in
        // HRBaseDataConfigUtil.
        String formId = this.getView().getModel().getDataEntityType().getName();
        IDataEntityProperty property = this.getModel().getProperty("status");
        // Forms whose entity has no "status" property keep their current bill status.
        if (property != null) {
            LOGGER.info("HRBaseDataTplEdit getStatus:" + this.getView().getFormShowParameter().getStatus());
            LOGGER.info("HRBaseDataTplEdit getValue:" + this.getModel().getValue("status"));

            boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // An entity not loaded from the database is new, so the view goes to ADDNEW and the
            // audit check is skipped. The cast needs the view to be an IBillView.
            if (!bFromDb) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                return;
            }
            // Only when audit is off are both the view and its show parameter set to EDIT. With
            // audit on, the status is left alone.
            if (!HRBaseDataConfigUtil.getAudit(formId)) {
                LOGGER.info("HRBaseDataTplEdit getAudit false:");
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
            }
        }
    }

    /**
     *  修改预警对象模板时校验是否可以修改 <br>
     * 1. 存在引用此对象的预警方案时不可修改<br>
     * 2. 预警数据过滤或常用条件已配置时不可修改<br>
     * 校验失败且需要提示时，设置缓存 CACHE_KEY_CANCEL_CHANGE_OBJ_TPL 为 true；校验通过时弹出二次确认提示。
     *
     * @return 标识是否可以进行下一步处理。 true：校验通过  false: 校验失败，无法进行下一步处理
     */
    public boolean changeObjTplCheck(Object oldValueId, boolean showErrorMsg) {
        // 存在引用此对象的预警方案, 不让修改模板
        List<String> schemeNames = WarnSchemeService.getSceneRelSchemeNames(this.getModel().getDataEntity().getPkValue());
        if (!schemeNames.isEmpty()) {
            if (showErrorMsg) {
                // Each scheme name is wrapped in Chinese quotation marks, and the names are joined
                // with "、" into a single message.
                schemeNames = schemeNames.stream()
                    .map(name -> "“" + name + "”")
                    .collect(Collectors.toList());
                this.getView()
                        .showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("修改失败，预警方案{0}引用了此预警对象字段。", "WarnSceneEdit_0",
                                                "hrmp-hrcs-warn-formplugin"), String.join("、", schemeNames)));
                // The cancel flag is cached only when the message is shown. A silent check returns
                // false and leaves the cache unchanged.
                this.getPageCache().put("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", "true");
            }
            return false;
        }
        // 预警数据过滤页签的值存在不为空的, 不允许修改
        List<String> clearTabNames = Lists.newArrayListWithExpectedSize(5);
        // 预警数据过滤
        HRFilter ruleCondition = this.getView().getControl("hrfilterap");
        String dataFilterStr = ruleCondition.getValue();
        String dataFilter = (String)this.getModel().getValue("datafilter");
        // The filter control's current value is preferred. The model's "datafilter" is parsed only
        // when the control is empty.
        if (HRStringUtils.isNotEmpty(dataFilterStr) || HRStringUtils.isNotEmpty(dataFilter)) {
            // 判断条件组个数是否大于0
            RuleConditionInfo ruleConditionInfo = SerializationUtils
                .fromJsonString(HRStringUtils.isNotEmpty(dataFilterStr) ? dataFilterStr : dataFilter,
                    RuleConditionInfo.class);
            List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            // A filter with an empty or null condition list does not block the change.
            if (conditionList != null && !conditionList.isEmpty()) {
                clearTabNames.add(ResManager.loadKDString("“预警数据过滤”", "WarnSceneEdit_1", "hrmp-hrcs-warn-formplugin"));
            }
        }

        // 常用条件 增加常用条件校验
        String commonConditionStr = (String)this.getModel().getValue("commoncondition");
        if (HRStringUtils.isNotEmpty(commonConditionStr)) {
            List<WarnCommonConditionBo> commonConditionBos =
                    JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
            // A common-condition JSON array with no elements, such as "[]", does not block the
            // change.
            if (commonConditionBos != null && !commonConditionBos.isEmpty()) {
                clearTabNames.add(ResManager.loadKDString("“常用条件”", "WarnSceneEdit_2", "hrmp-hrcs-warn-formplugin"));
            }
        }

        // Data filter and common conditions are reported together in one message when both are
        // set.
        if (!clearTabNames.isEmpty()) {
            if (showErrorMsg) {
                this.getView()
                        .showErrorNotification(MessageFormat.format(ResManager
                                        .loadKDString("删除失败，其字段已被{0}引用，需取消引用关系才可修改。", "WarnObjFormProcessor_2", "hrmp-hrcs-warn-formplugin"),
                                String.join("、", clearTabNames)));
                this.getPageCache().put("CACHE_KEY_CANCEL_CHANGE_OBJ_TPL", "true");
            }
            return false;
        }

        // Returning true only means the confirmation dialog is shown. The template is replaced
        // later, when the plugin handles the "clickWarnObjTpl" callback.
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("clickWarnObjTpl", this.getPlugin());
        this.getView().showConfirm(
            ResManager.loadKDString("重新拖入预警对象模板后，将会清空所有配置，确定继续操作吗？", "WarnSceneEdit_3", "hrmp-hrcs-warn-formplugin"),
            MessageBoxOptions.OKCancel, confirmListener);
        return true;
    }

    /**
     *  清空预警数据过滤列表展示
     */
    public void clearDataFilterTable() {
        // 预警数据过滤 列表刷新
        CustomControl dataFilterControl = this.getView().getControl("anobjdatafiltercontrol");
        // The "date" timestamp makes each refresh request differ from the last one.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("eventKey", "confirmDeleteDataFilter");
        dataMap.put("date", System.currentTimeMillis());
        dataFilterControl.setData(dataMap);
    }

}
