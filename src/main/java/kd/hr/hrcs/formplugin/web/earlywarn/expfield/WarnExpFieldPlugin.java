/*
 * Edits one calculated field of an early-warning setup, defined either as a formula in an embedded
 * function panel (confway "1") or as a rule service class written "appNumber.ClassName". The
 * parent passes the edited field, the other calculated fields and the query fields as JSON show
 * parameters; on open they fill the model and the "calFields" page cache, which later steps read.
 * On "ok", beforeDoOperation validates number and name, test-runs the formula with sample values,
 * checks the result type, relinks references, reorders evaluation and rejects cycles, then returns
 * all fields and the current one to the parent as JSON.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.function.ReportFunctionSubPagePlugin;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarningCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 预警扩展字段配置插件
 *
 */
public class WarnExpFieldPlugin extends ReportFunctionSubPagePlugin implements WarnCalFieldConstants {

    /**
     * Key under which the whole calculated-field list, current field included and sorted by index,
     * goes back to the parent as JSON.
     */
    public static final String RETURN_LIST_EXP_FIELD_KEY = "RETURN_LIST_EXP_FIELD_KEY";
    /**
     * Key under which the JSON of the field just saved goes back to the parent.
     */
    public static final String RETURN_CURRENT_EXP_FIELD_KEY = "RETURN_CURRENT_EXP_FIELD_KEY";

    /**
     * Used with find() and the ^ anchor, so it matches only when the first character is a digit,
     * e.g. "1abc" but not "a1bc".
     */
    private static final Pattern NUMBER_START_PATTERN = Pattern.compile("^[0-9]");
    private static final String FUNCTION_FLEX = "functionflex";
    private static final Log LOGGER = LogFactory.getLog(WarnExpFieldPlugin.class);

    /**
     * Source of the random sample values that getDefaultValMap feeds to the formula test run;
     * validateExpr looks only at the Java type of the result, not at these values.
     */
    private final Random rand = new SecureRandom();

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterCreateNewData(EventObject e) {
        try {
            // Both parameters are JSON strings from the parent; an empty currentCalField means a
            // new field is being added, otherwise an existing one is edited.
            String currentExpFieldStr = (String) getView().getFormShowParameter().getCustomParam("currentCalField");
            String allCalFieldsStr = (String) getView().getFormShowParameter().getCustomParam("calFields");
            String expr = "";

            //编辑扩展字段
            if (HRStringUtils.isNotEmpty(currentExpFieldStr)) {
                //当前字段
                WarnCalFieldBo currentCalField = SerializationUtils.fromJsonString(currentExpFieldStr, WarnCalFieldBo.class);
                getModel().setValue("name", currentCalField.getFieldName());
                getModel().setValue("number", currentCalField.getFieldNumber());
                getModel().setValue("type", currentCalField.getValueType());

                getModel().setValue("confway",currentCalField.getConfWay());
                getModel().setValue("serviceclass",currentCalField.getServiceClass());

                // The display form of the expression is preferred; the stored run form is the
                // fallback when no display form was kept.
                expr = currentCalField.getViewExpr();
                if (HRStringUtils.isEmpty(expr)) {
                    expr = currentCalField.getExpr();
                }
                getModel().setValue("expr", expr);

                //其他扩算字段
                if (HRStringUtils.isNotEmpty(allCalFieldsStr)) {
                    List<WarnCalFieldBo> allCalFields = JSON.parseArray(allCalFieldsStr, WarnCalFieldBo.class);
                    // Drops the edited field from the others by number, so the duplicate name and
                    // number checks do not hit the field itself, and the field is not listed twice
                    // once handleCalculateRefFieldAndOrder adds it back.
                    allCalFields.removeIf(field -> HRStringUtils.equals(currentCalField.getFieldNumber(), field.getFieldNumber()));
                    allCalFieldsStr = SerializationUtils.toJsonString(allCalFields);
                }

                getView().setEnable(Boolean.FALSE, "number");
            }

            // Stored even when null, and unfiltered in add mode; getCalculateFields and
            // beforeDoOperation read the other calculated fields from this cache key, not from the
            // show parameter.
            getPageCache().put("calFields", allCalFieldsStr);

            // false keeps only query fields flagged isSelected, plus all other calculated fields,
            // and these go to initFuncPageView together with the loaded expression.
            List<Map<String, Object>> fields = getAllSelectedFields(false);
            initFuncPageView(FUNCTION_FLEX, fields, ReportFunctionExecuteService.class.getName(), expr);

        } catch (Exception exception) {
            // Failures are only logged, so the form still opens.
            LOGGER.error("WarnExpFieldPlugin.afterCreateNewData_error:", exception);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);

            Map<String, Object> map = new HashMap<>(1);
            Map<String, Object> item = new HashMap<>(1);
            map.put("item", item);
            // Placeholder text for the number field follows the same prefix rule that
            // validateNumberAndName enforces: the "kdhr_" prefix is required in one mode and
            // forbidden in the other.
            if (WarningCommonUtils.validateNumberByISVIsKD()) {
                item.put("emptytip", String.format(Locale.ROOT, ResManager.loadKDString("%s开头，支持英文、数字和下划线。", "WarnExpFieldPlugin_0", "hrmp-hrcs-warn-formplugin",
                        new Object[0]), "kdhr_"));
            } else {
                item.put("emptytip", ResManager.loadKDString("仅支持英文大小写、数字和下划线。", "WarnExpFieldPlugin_1", "hrmp-hrcs-warn-formplugin", new Object[0]));
            }
            // The control properties to change travel under the "item" key; only emptytip is set
            // here.
            getView().updateControlMetadata("number", map);
        } catch (Exception exception) {
            LOGGER.error("WarnExpFieldPlugin.beforeBindData_error:", exception);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the dirty flag left by the values set in afterCreateNewData, then shows the panel
        // that matches the loaded configuration way.
        getModel().setDataChanged(false);
        setConfiguration((String) this.getModel().getValue("confway"));
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the configuration way is intercepted. If a service class or formula text exists,
        // the change waits for confirmation and the old value is passed as the confirm box's
        // custom value so confirmCallBack can restore it; otherwise the new way is applied at once
        // and the panel expression cleared.
        if ("confway".equals(fieldKey)){
            if (StringUtils.isNotBlank((String) this.getModel().getValue("serviceclass")) || StringUtils.isNotBlank(getExpr())) {
                ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("confway_change_confirm", this);
                this.getView().showConfirm(ResManager.loadKDString("修改配置方式，将清空规则配置，确定修改吗？", "WarnExpFieldPlugin_14", "hrmp-hrcs-warn-formplugin",new Object[0]), "",
                        MessageBoxOptions.OKCancel, null, confirmListener, null,
                        (String) e.getChangeSet()[0].getOldValue());
            }else {
                setConfiguration((String) e.getChangeSet()[0].getNewValue());
                super.updateFunctionViewForExpr("");
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private String getExpr() {
        // The embedded function panel is found through the page id held in the page cache; when
        // that view cannot be found the formula counts as empty.
        String functionViewPageId = getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            return (String) functionView.getModel().getValue("displayfunctiontext");
        }
        return "";
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes applies the way now held in the model and clears both the service class and the
        // panel formula. Any other result writes the old value back inside beginInit/endInit and
        // refreshes the control.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("confway_change_confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                setConfiguration((String) this.getModel().getValue("confway"));
                this.getModel().setValue("serviceclass","");
                String functionViewPageId = getPageCache().get("functionViewPageId");
                IFormView functionView = this.getView().getView(functionViewPageId);
                if (null != functionView) {
                    functionView.getModel().setValue("displayfunctiontext", "");
                    super.updateFunctionViewForExpr("");
                }
            } else {
                getModel().beginInit();
                getModel().setValue("confway", messageBoxClosedEvent.getCustomVaule());
                this.getView().updateView("confway");
                getModel().endInit();
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void setConfiguration(String radiogroupfield){
        // "1" selects formula mode: function panel shown, service class hidden. Any other value,
        // null included, selects service-class mode.
        if ("1".equals(radiogroupfield)){
            this.getView().setVisible(Boolean.FALSE,"serviceclass");
            this.getView().setVisible(Boolean.TRUE,FUNCTION_FLEX);
        }else{
            this.getView().setVisible(Boolean.TRUE,"serviceclass");
            this.getView().setVisible(Boolean.FALSE,FUNCTION_FLEX);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            // Only the "ok" operation is checked here. Every rejection shows a tip and cancels the
            // operation; an exception is only logged by the catch below and does not cancel it.
            super.beforeDoOperation(args);
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            if (HRStringUtils.equals(operateKey, "ok")) {
                //校验编码、名称
                if (!validateNumberAndName(args)) {
                    return;
                }

                boolean isReport = false;

                //处理表达式
                StringBuilder errorMsg = new StringBuilder();
                // parseFunctionExpr reports failure as a null map with the reason in errorMsg; on
                // success the map supplies expr, runExpr, viewExpr, refFieldNums and isUseFunc.
                Map<String, Object> exprMap = parseFunctionExpr(errorMsg);
                if (exprMap == null) {
                    getView().showTipNotification(errorMsg.toString());
                    args.setCancel(true);
                    return;
                }

                String expr = (String) exprMap.get("expr");
                // An empty formula is rejected only in formula mode; service-class mode may leave
                // it blank.
                if (HRStringUtils.isBlank(expr) && "1".equals(this.getModel().getValue("confway"))) {
                    getView().showTipNotification(ResManager.loadKDString("表达式不能为空。", "WarnExpFieldPlugin_2", "hrmp-hrcs-warn-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                List<WarnCalFieldBo> newGenCalculateFields = Lists.newArrayListWithCapacity(10);

                //表达式预执行
                errorMsg = new StringBuilder();

                //当前字段
                WarnCalFieldBo currentCalField = getCurrentCalField();

                //扩展字段
                String calculateStr = getPageCache().get("calFields");
                List<WarnCalFieldBo> calculateFieldBos = Lists.newArrayListWithCapacity(10);
                if (HRStringUtils.isNotEmpty(calculateStr)) {
                    calculateFieldBos = JSON.parseArray(calculateStr, WarnCalFieldBo.class);
                }
                calculateFieldBos.addAll(newGenCalculateFields);

                //处理引用、排序
                String runExpr = (String) exprMap.get("runExpr");
                // Copied into a mutable list because parseCalFieldRef later removes the numbers
                // that turn out to be calculated fields, leaving only entity field references.
                List<String> refFieldNums = new ArrayList<>((Set<String>) exprMap.get("refFieldNums"));
                if ("1".equals(this.getModel().getValue("confway"))) {
                    // Formula mode test-runs the run expression with sample values for each
                    // referenced field. A null result together with a message means the run
                    // failed; otherwise the result's Java type must match the chosen value type.
                    Map<String, Object> defaultValMap = getDefaultValMap(refFieldNums);
                    Object executeResult = preExecuteExpr(runExpr, defaultValMap, errorMsg);
                    if (executeResult == null && errorMsg.length() > 0) {
                        getView().showTipNotification(errorMsg.toString());
                        args.setCancel(true);
                        return;
                    }
                    //表达式类型校验
                    if (!validateExpr(args, executeResult)) {
                        return;
                    }
                }else{
                    // Service-class mode: a non-blank class may hold only letters, digits, "_" and
                    // ".", and its first dot-separated segment must be the number of an existing
                    // bos_devportal_bizapp record, e.g. "abc.Demo" looks up "abc". A blank value
                    // skips both checks.
                    Pattern compile = Pattern.compile("^[a-zA-Z0-9_.]+$");
                    String serviceClass = (String) this.getModel().getValue("serviceclass");
                    if (StringUtils.isNotBlank(serviceClass) && !compile.matcher(serviceClass).matches()) {
                        getView().showTipNotification(ResManager.loadKDString("规则服务类格式错误，仅支持输入英文、数字、“_”或“.” 。",
                            "WarnExpFieldPlugin_12", "hrmp-hrcs-warn-formplugin",
                            new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
                    // split drops trailing empty strings, so a value made only of dots, such as
                    // "..", yields length 0 and is rejected before [0] is read.
                    if (StringUtils.isNotBlank(serviceClass) && (serviceClass.split("\\.").length == 0 || !appHelper.isExists(new QFilter("number","=",serviceClass.split("\\.")[0])))) {
                        getView().showTipNotification(ResManager.loadKDString("规则服务类错误，请按规范“服务类所属应用编码.服务类名”填写。",
                            "WarnExpFieldPlugin_13", "hrmp-hrcs-warn-formplugin",
                            new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // The current field is built or updated first, then references are linked and
                // orders set; that step may cancel args on a cycle, which the next check picks up.
                currentCalField = setCurrentCalculateField(currentCalField, calculateFieldBos, newGenCalculateFields, exprMap);
                handleCalculateRefFieldAndOrder(args, currentCalField, calculateFieldBos, newGenCalculateFields, refFieldNums);
                if (args.isCancel()) {
                    return;
                }

                // The output is sorted by index, not by the evaluation order computed above.
                calculateFieldBos = calculateFieldBos.stream().sorted(Comparator.comparingInt(WarnCalFieldBo::getIndex)).collect(Collectors.toList());
                Map<String, String> returnData = Maps.newHashMapWithExpectedSize(2);
                returnData.put(RETURN_LIST_EXP_FIELD_KEY, SerializationUtils.toJsonString(calculateFieldBos));
                returnData.put(RETURN_CURRENT_EXP_FIELD_KEY, SerializationUtils.toJsonString(currentCalField));
                getView().returnDataToParent(returnData);
                closeConfirmStatus = true;
            }
        } catch (Exception exception) {
            LOGGER.error("WarnExpFieldPlugin.beforeDoOperation_error:", exception);
        }

    }

    @ExcludeFromJacocoGeneratedReport
    private void handleCalculateRefFieldAndOrder(BeforeDoOperationEventArgs args, WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos, List<WarnCalFieldBo> newGenCalculateFields, List<String> refFieldNums) {
        // Each parse receives this same refFieldNums list, so numbers removed for one field stay
        // removed for the next.
        for (WarnCalFieldBo newGenCalculateField : newGenCalculateFields) {
            parseCalFieldRef(newGenCalculateField.getExpr(), newGenCalculateField, calculateFieldBos, refFieldNums);
        }

        // The current field is not yet in calculateFieldBos here, so the lookup map built inside
        // holds only the other fields.
        parseCalFieldRef(currentCalField.getExpr(), currentCalField, calculateFieldBos, refFieldNums);
        //对扩展字段排序并校验循环引用
        List<String> refLinks = Lists.newArrayListWithCapacity(10);
        // Cycle detection walks from the current field along the fields that reference it,
        // carrying a chain of display names seeded with the current field's name.
        refLinks.add(currentCalField.getFieldName().getLocaleValue());
        List<List<String>> rings = Lists.newArrayListWithCapacity(10);
        calculateFieldBos.add(currentCalField);
        addCalFieldOrder(refLinks, currentCalField, calculateFieldBos, rings);

        //对于引用预执行字段，获取所有非引用预执行字段的最大order，修正这部分字段的order
        handleRefPreIndexOrder(calculateFieldBos);

        //校验、返回当前字段
        if (rings.size() > 0) {
            // Each ring prints as a List toString joined by commas, e.g. "[A, B, A],[C, D, C]"
            // once the trailing comma is cut.
            StringBuilder ringSb = new StringBuilder();
            for (List<String> ring : rings) {
                ringSb.append(ring).append(",");
            }
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s存在循环计算，请修改后重试。", "WarnExpFieldPlugin_3", "hrmp-hrcs-warn-formplugin",
                    new Object[0]), ringSb.substring(0, ringSb.length() - 1));
            getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }

        //对order排序，减去最小的order值
        Optional<Integer> minOrder = calculateFieldBos.stream().map(WarnCalFieldBo::getOrder).min(Comparator.naturalOrder());
        // Shifts all orders down so the smallest becomes 0, e.g. 2, 3, 5 become 0, 1, 3; nothing
        // changes when the minimum is already 0 or below.
        if (minOrder.isPresent() && minOrder.get() > 0) {
            calculateFieldBos.forEach(field -> field.setOrder(field.getOrder() - minOrder.get()));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private WarnCalFieldBo setCurrentCalculateField(WarnCalFieldBo currentCalField, List<WarnCalFieldBo> expFieldBos, List<WarnCalFieldBo> newGenCalculateFields, Map<String, Object> exprMap) {
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        String number = (String) getModel().getValue("number");
        String valueType = (String) getModel().getValue("type");

        // null means add mode. The new field gets the next index after the highest among the other
        // fields, e.g. indexes 0, 1, 4 give 5, or 0 when there are none.
        if (currentCalField == null) {
            currentCalField = new WarnCalFieldBo(AnalyseObjectUtil.getLocaleString(name), number);
            currentCalField.setSelected(true);
            Optional<Integer> maxIndex = expFieldBos.stream().map(WarnCalFieldBo::getIndex).max(Comparator.naturalOrder());
            if (maxIndex.isPresent()) {
                currentCalField.setIndex(maxIndex.get() + 1);
            } else {
                currentCalField.setIndex(0);
            }
        } else {
            // Edit mode: references in other fields are renamed before the number is overwritten,
            // while the old number can still be read; the title is rebuilt as "name | number".
            modifyRefNumbers(currentCalField.getFieldNumber(), expFieldBos);
            currentCalField.setFieldName(AnalyseObjectUtil.getLocaleString(name));
            currentCalField.setFieldNumber(number);
            currentCalField.setTitle(currentCalField.getFieldName().getLocaleValue() + " | " + currentCalField.getFieldNumber());
        }

        // calMethod "summary" is set only when generated fields exist; otherwise the previous
        // value is kept.
        if (newGenCalculateFields.size() > 0) {
            currentCalField.setCalMethod("summary");
        }

        String runExpr = (String) exprMap.get("runExpr");
        String viewExpr = (String) exprMap.get("viewExpr");
        // The unboxing cast needs the key to be present. isUseFunc true gives type "complex",
        // false gives "simple".
        boolean isUseFunc = (boolean) exprMap.get("isUseFunc");

        currentCalField.setValueType(valueType);
        currentCalField.setExpr(runExpr);
        currentCalField.setViewExpr(viewExpr);
        if (isUseFunc){
            currentCalField.setType("complex");
        }else{
            currentCalField.setType("simple");
        }
        currentCalField.setConfWay((String) getModel().getValue("confway"));
        currentCalField.setServiceClass((String) getModel().getValue("serviceclass"));

        // The control type is derived from the chosen value type through WarnCalcFieldService.
        String controlType = WarnCalcFieldService.getInstance().getControlTypeByValueType(valueType);
        currentCalField.setControlType(controlType);

        return currentCalField;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean validateExpr(BeforeDoOperationEventArgs args, Object executeResult) {
        String type = (String) getModel().getValue("type");
        String executeResultType = getExecuteResultType(executeResult);
        // Any two numeric kinds count as a match, e.g. a declared integer with a Double result
        // passes, while a declared string with an Integer result fails.
        boolean sameNumberType = isNumberType(type) && isNumberType(executeResultType);
        if (!HRStringUtils.equals(type, executeResultType) && !sameNumberType) {
            getView().showTipNotification(ResManager.loadKDString("当前计算结果类型与已选字段类型不一致，请修改后重试。", "WarnExpFieldPlugin_11", "hrmp-hrcs-warn-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean isNumberType(String type) {
        return HRStringUtils.equals(type, DataTypeEnum.INTEGER.getDataTypeKey())
                || HRStringUtils.equals(type, DataTypeEnum.LONG.getDataTypeKey())
                || HRStringUtils.equals(type, DataTypeEnum.BIGDECIMAL.getDataTypeKey());
    }

    @ExcludeFromJacocoGeneratedReport
    private String getExecuteResultType(Object executeResult) {
        // Maps the Java class of the test-run result to a DataTypeEnum key; Double, Float and
        // BigDecimal all map to the BIGDECIMAL key, and any other class, null included, yields
        // null.
        String type = null;
        if (executeResult instanceof Integer) {
            type = DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (executeResult instanceof Long) {
            type = DataTypeEnum.LONG.getDataTypeKey();
        } else if (executeResult instanceof Double || executeResult instanceof Float || executeResult instanceof BigDecimal) {
            type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        } else if (executeResult instanceof CharSequence) {
            type = DataTypeEnum.STRING.getDataTypeKey();
        } else if (executeResult instanceof Boolean) {
            type = DataTypeEnum.BOOLEAN.getDataTypeKey();
        } else if (executeResult instanceof Date) {
            type = DataTypeEnum.DATETIME.getDataTypeKey();
        }
        return type;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean validateNumberAndName(BeforeDoOperationEventArgs args) {
        String name = ((ILocaleString) getModel().getValue("name")).getLocaleValue();
        String number = (String) getModel().getValue("number");

        // true takes all query fields, selected or not, plus the other calculated fields.
        List<Map<String, Object>> fields = getAllSelectedFields(true);

        //校验编码、名称
        if (WarningCommonUtils.validateNumberByISVIsKD()) {
            // startsWith is case-sensitive, so "KDHR_x" does not count as having the prefix;
            // WarningCommonUtils.validateNumber must also pass in both modes.
            if (!number.startsWith("kdhr_") || !WarningCommonUtils.validateNumber(number)) {
                getView().showTipNotification(String.format(
                        Locale.ROOT, ResManager.loadKDString("编码以%s开头，仅支持英文大小写、数字与下划线，不区分大小写。", "WarnExpFieldPlugin_5", "hrmp-hrcs-warn-formplugin",
                                new Object[0]), "kdhr_"));
                args.setCancel(true);
                return false;
            }
        } else {
            if (number.startsWith("kdhr_") || !WarningCommonUtils.validateNumber(number)) {
                getView().showTipNotification(String.format(
                        Locale.ROOT, ResManager.loadKDString("编码禁止以%s开头，仅支持英文大小写、数字与下划线，不区分大小写。", "WarnExpFieldPlugin_6", "hrmp-hrcs-warn-formplugin",
                                new Object[0]), "kdhr_"));
                args.setCancel(true);
                return false;
            }
        }

        // Names compare exactly against the current-language text; numbers compare
        // case-insensitively, so "Amount" clashes with "amount". The first clash found stops the
        // loop with the message for that kind of clash.
        for (Map<String, Object> field : fields) {
            String fieldName = getFieldNameStr(field.get("fieldName"));
            String fieldNumber = (String) field.get("fieldNumber");
            boolean nameRepeat = fieldName != null && HRStringUtils.equals(name, fieldName);
            boolean numberRepeat = fieldNumber != null && HRStringUtils.equals(number.toLowerCase(), fieldNumber.toLowerCase());
            if (nameRepeat && numberRepeat) {
                getView().showTipNotification(ResManager.loadKDString("编码、名称已存在，请修改。", "WarnExpFieldPlugin_7", "hrmp-hrcs-warn-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return false;
            } else if (nameRepeat) {
                getView().showTipNotification(ResManager.loadKDString("名称已存在，请修改。", "WarnExpFieldPlugin_8", "hrmp-hrcs-warn-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return false;
            } else if (numberRepeat) {
                getView().showTipNotification(ResManager.loadKDString("编码已存在，请修改。", "WarnExpFieldPlugin_9", "hrmp-hrcs-warn-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return false;
            }
        }

        // Checked after the duplicate checks, so a number that is both duplicated and digit-led
        // reports the duplicate.
        if (NUMBER_START_PATTERN.matcher(number).find()) {
            getView().showTipNotification(ResManager.loadKDString("编码不能以数字开头，请修改。", "WarnExpFieldPlugin_10", "hrmp-hrcs-warn-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return false;
        }

        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<Map<String, Object>> getQueryFields(boolean forValidateNumberAndName) {
        // "fields" is a JSON array of maps. For validation all entries are kept; otherwise only
        // those whose isSelected is true, a missing flag counting as false.
        String fieldStr = (String) getView().getFormShowParameter().getCustomParam("fields");
        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(fieldStr)) {
            fields = SerializationUtils.fromJsonString(fieldStr, List.class);

            if (!forValidateNumberAndName) {
                //只获取被选中的字段
                fields = fields.stream().filter(field -> field.get("isSelected") != null && (Boolean) field.get("isSelected")).collect(Collectors.toList());
            }
        }
        return fields;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<Map<String, Object>> getCalculateFields() {
        // Returns raw maps, not WarnCalFieldBo, from the cached JSON; an empty list when the cache
        // holds nothing.
        String calculateStr = getPageCache().get("calFields");
        List<Map<String, Object>> calculateFields = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(calculateStr)) {
            calculateFields = SerializationUtils.fromJsonString(calculateStr, List.class);
        }
        return calculateFields;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<Map<String, Object>> getAllSelectedFields(boolean forValidateNumberAndName) {
        // Appends calculated fields to the query fields and marks entries whose fieldNumber is in
        // the hideFields parameter with hide "true", changing those maps in place; without that
        // parameter nothing is marked.
        List<Map<String, Object>> fields = getQueryFields(forValidateNumberAndName);
        fields.addAll(getCalculateFields());
        List<String> hideFields = (List<String>) getView().getFormShowParameter().getCustomParam("hideFields");

        if(hideFields != null){
            for (Map<String, Object> field : fields) {
                String fieldNum = (String) field.get("fieldNumber");
                if (hideFields.contains(fieldNum)){
                    field.put("hide", "true");
                }
            }
        }
        return fields;
    }


    @ExcludeFromJacocoGeneratedReport
    private String getFieldNameStr(Object fieldName) {
        // A localized name is a map keyed by the request language's enum name, so a missing
        // language gives null; a plain value is returned as a string.
        if (fieldName == null) {
            return null;
        }
        if (fieldName instanceof JSONObject) {
            String language = RequestContext.get().getLang().name();
            return ((JSONObject) fieldName).getString(language);
        } else if (fieldName instanceof Map) {
            String language = RequestContext.get().getLang().name();
            return (String) ((Map) fieldName).get(language);
        } else {
            return (String) fieldName;
        }
    }

    /**
     * 当前字段修改编码时，修改其他扩展字段中的引用编码
     */
    @ExcludeFromJacocoGeneratedReport
    private void modifyRefNumbers(String oldNumber, List<WarnCalFieldBo> calculateFieldBos) {
        // Compares with the number now in the model; equal numbers mean nothing to rename.
        // Otherwise every reference entry in the other fields carrying the old number gets the new
        // one, so later lookups by number still connect them.
        String newNumber = (String) getModel().getValue("number");
        if (HRStringUtils.equals(oldNumber, newNumber)) {
            return;
        }
        for (WarnCalFieldBo expFieldBo : calculateFieldBos) {
            List<WarnCalFieldBo> refExpFields = expFieldBo.getRefCalculateFields();
            for (WarnCalFieldBo refExpField : refExpFields) {
                if (HRStringUtils.equals(refExpField.getFieldNumber(), oldNumber)) {
                    refExpField.setFieldNumber(newNumber);
                }
            }
        }

    }

    /**
     * 根据ValueType和BaseDataNum给预执行表达式赋值
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums) {
        // No references means no samples, returned as an immutable empty map.
        if (refFieldNums == null || refFieldNums.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
        String fieldMapStr = getPageCache().get("fieldMapKey");
        // The fieldMapKey cache entry maps each referenceable field number to its metadata, read
        // here for valueType and baseDataNum.
        Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);

        for (String refFieldNum : refFieldNums) {
            // ".id" references get no sample of their own here; a base-data id is filled from its
            // ".name" or ".number" sibling below.
            if (refFieldNum.endsWith(".id")) {
                continue;
            }
            Map<String, Object> field = fieldMap.get(refFieldNum);
            String type = (String) field.get("valueType");
            String baseDataNum = (String) field.get("baseDataNum");
            DataTypeEnum typeEnum = DataTypeEnum.of(type);

            // For a base-data reference such as "dept.name", the key "dept.id" also gets a sample:
            // a random long when the base data's primary key is long, "testID" otherwise.
            boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum)
                    && (refFieldNum.endsWith(".name") || refFieldNum.endsWith(".number"));
            if (isBaseData) {
                String idType = getBaseDataIdType(baseDataNum);
                DataTypeEnum idTypeEnum = DataTypeEnum.of(idType);
                String idNum = refFieldNum.substring(0, refFieldNum.lastIndexOf(".") + 1) + "id";
                if (idTypeEnum == DataTypeEnum.STRING) {
                    defaultValMap.put(idNum, "testID");
                } else {
                    defaultValMap.put(idNum, rand.nextLong());
                }
            }

            // One sample per value type, of the Java type the formula will see, e.g. BIGDECIMAL
            // gets a double and BOOLEAN the string "1". Types not listed get no entry.
            switch (typeEnum) {
                case STRING:
                case LOCALESTRING:
                    defaultValMap.put(refFieldNum, "2023-02-03");
                    break;
                case DATETIME:
                    defaultValMap.put(refFieldNum, new Date());
                    break;
                case INTEGER:
                    defaultValMap.put(refFieldNum, rand.nextInt());
                    break;
                case LONG:
                    defaultValMap.put(refFieldNum, rand.nextLong());
                    break;
                case BIGDECIMAL:
                    defaultValMap.put(refFieldNum, rand.nextDouble());
                    break;
                case BOOLEAN:
                    defaultValMap.put(refFieldNum, "1");
                    break;
                default:
            }
        }

        return defaultValMap;
    }

    @ExcludeFromJacocoGeneratedReport
    private String getBaseDataIdType(String baseDataNum) {
        // Reads the primary key property type from cached entity metadata; long or Long gives
        // "long", every other type "string".
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        if (propertyType == long.class || propertyType == Long.class) {
            return "long";
        }
        return "string";
    }

    @ExcludeFromJacocoGeneratedReport
    private void parseCalFieldRef(String parsedExpr, WarnCalFieldBo currentCalField, List<WarnCalFieldBo> calculateFieldBos, List<String> refFieldNums) {
        // With no calculated fields and no entity references there is nothing to link, and the
        // field's order is left as it was.
        if (calculateFieldBos.isEmpty() && refFieldNums.isEmpty()) {
            return;
        }

        // Lookup by number; numbers must be unique here since Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<String, WarnCalFieldBo> calFieldMap = calculateFieldBos.stream().collect(Collectors.toMap(WarnCalFieldBo::getFieldNumber, field -> field));

        int currentOrder = 0;

        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithExpectedSize(16);

        // Splits the expression into tokens at characters from specialChar. A token counts as a
        // reference only when wrapped in "$", not purely numeric per numberPattern, outside double
        // quotes and not ended by "(", e.g. "$amount$" followed by a delimiter looks up "amount".
        char[] exprArr = parsedExpr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        boolean isQuotation = false;
        boolean isReport=false;
        for (char chr : exprArr) {
            if (specialChar.contains(chr)) {
                if (fieldSb.length() > 0) {
                    // 只处理 $编码$ 形式的字段引用
                    if (chr != '(' && !isQuotation && !numberPattern.matcher(fieldSb.toString()).matches()
                            && fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
                        currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums,isReport);
                    }
                    fieldSb = new StringBuilder();
                }
                // The quote flag flips after the token before it is handled, so text between a
                // pair of double quotes is never read as a reference.
                if (chr == '"') {
                    isQuotation = !isQuotation;
                }
            } else {
                fieldSb.append(chr);
            }
        }

        // The last token has no delimiter after it, so it is checked here, without the "(" test.
        if (fieldSb.length() > 0 && !numberPattern.matcher(fieldSb.toString()).matches()
                && fieldSb.toString().startsWith("$") && fieldSb.toString().endsWith("$")) {
            currentOrder = handleRefField(fieldSb, currentOrder, calFieldMap, refCalFields, refFieldNums,isReport);
        }
        // The order ends one above the highest order of the referenced calculated fields:
        // references with orders 0 and 2 give 3, no references give 1.
        currentCalField.setRefEntityFields(refFieldNums);
        currentCalField.setRefCalculateFields(refCalFields);
        currentOrder++;
        currentCalField.setOrder(currentOrder);
    }

    @ExcludeFromJacocoGeneratedReport
    private void handleRefPreIndexOrder(List<WarnCalFieldBo> calculateFieldBos) {
        // Fields that use other calculated fields; the filter below takes the complementary set.
        List<WarnCalFieldBo> refPreIndexCalFields = calculateFieldBos.stream()
                .filter(calField -> calField.getRefCalculateFields() != null && !calField.getRefCalculateFields().isEmpty())
                .collect(Collectors.toList());
        if (refPreIndexCalFields.isEmpty()) {
            return;
        }
        // get() cannot fail here because the list was checked for emptiness just above.
        Integer minOrder = refPreIndexCalFields.stream()
                .map(WarnCalFieldBo::getOrder)
                .min(Integer::compareTo)
                .get();
        calculateFieldBos.stream()
                .filter(calField -> calField.getRefCalculateFields() == null || calField.getRefCalculateFields().isEmpty())
                .max(Comparator.comparing(WarnCalFieldBo::getOrder))
                .ifPresent(maxOrderCalField -> {
                    Integer maxOrder = maxOrderCalField.getOrder();
                    int offset = 1;
                    if (maxOrder >= minOrder) {
                        // This shifts the selected fields to just after the max. For example, a
                        // max of 7 and a min of 4 give +4, and equal orders give +1. Nothing moves
                        // when the max is below the min.
                        offset = maxOrder - minOrder + 1;

                        for (WarnCalFieldBo refPreIndexCalField : refPreIndexCalFields) {
                            refPreIndexCalField.setOrder(refPreIndexCalField.getOrder() + offset);
                        }
                    }
                });
    }

    @ExcludeFromJacocoGeneratedReport
    private int handleRefField(StringBuilder fieldSb, int currentOrder, Map<String, WarnCalFieldBo> calFieldMap, List<WarnCalFieldBo> refCalFields, List<String> refFieldNums,boolean isReport) {
        // "$amount$" gives "amount". A match is collected, raises currentOrder to its order if
        // higher, and is removed from refFieldNums so only entity references remain there; an
        // unknown number leaves everything unchanged.
        String newFieldNum = fieldSb.substring(1, fieldSb.length() - 1);
            WarnCalFieldBo calField = calFieldMap.get(newFieldNum);
            if (calField != null) {
                refCalFields.add(calField);
                currentOrder = calField.getOrder() > currentOrder ? calField.getOrder() : currentOrder;
                refFieldNums.remove(newFieldNum);
            }
        return currentOrder;
    }

    /**
     * 递归的给扩展字段添加order，并校验循环引用
     */
    @ExcludeFromJacocoGeneratedReport
    private void addCalFieldOrder(List<String> refLinks, WarnCalFieldBo currentField, List<WarnCalFieldBo> calculateFields, List<List<String>> rings) {
        // Depth-first over dependents: each other field that references currentField is pushed to
        // at least currentField's order plus 1, then explored with its name appended to the chain.
        // A name already in the chain records that chain as a ring and stops the branch, e.g. A
        // used by B and B used by A gives [A, B, A].
        for (WarnCalFieldBo calField : calculateFields) {
            List<WarnCalFieldBo> refCalculateFields = calField.getRefCalculateFields();
            if (refCalculateFields == null || refCalculateFields.isEmpty() || HRStringUtils.equals(currentField.getFieldNumber(), calField.getFieldNumber())) {
                continue;
            }
            Optional<WarnCalFieldBo> refFieldOp = refCalculateFields.stream().filter(field -> HRStringUtils.equals(field.getFieldNumber(), currentField.getFieldNumber())).findAny();
            if (refFieldOp.isPresent()) {
                int order = calField.getOrder();
                if (order <= currentField.getOrder()) {
                    calField.setOrder(currentField.getOrder() + 1);
                }
                //检查循环引用
                if (refLinks.stream().distinct().count() != refLinks.size()) {
                    continue;
                }
                List<String> links = new ArrayList<>(refLinks);
                links.add(calField.getFieldName().getLocaleValue());
                if (links.stream().distinct().count() != links.size()) {
                    rings.add(links);
                    continue;
                }
                addCalFieldOrder(links, calField, calculateFields, rings);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private WarnCalFieldBo getCurrentCalField() {
        // Parses the show parameter anew on each call, so the result is a separate object from the
        // one read in afterCreateNewData; null in add mode.
        String currentCalFieldStr = (String) getView().getFormShowParameter().getCustomParam("currentCalField");
        if (HRStringUtils.isEmpty(currentCalFieldStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(currentCalFieldStr, WarnCalFieldBo.class);
    }

}
