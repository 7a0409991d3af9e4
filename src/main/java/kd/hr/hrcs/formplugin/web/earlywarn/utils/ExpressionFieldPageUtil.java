/*
 * Opens the hrcs_warncalconfig form as a modal dialog for adding or editing a calculated field,
 * and passes the data it needs as custom parameters. Source fields, the field being edited and the
 * other formula fields are serialized to JSON strings, while hideFields is passed as the set
 * itself. Both entry methods build their own parameter, then call setCommonParameter to add the
 * close callback and the other formula fields before showing the form. Any exception while
 * building or showing is logged and swallowed, so callers get no signal that the dialog did not
 * open.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

public class ExpressionFieldPageUtil implements WarnCalFieldConstants {
    private static final Log LOG = LogFactory.getLog(ExpressionFieldPageUtil.class);

    @ExcludeFromJacocoGeneratedReport
    public static void showFormForAddNewForAnObj(IFormView view, List<Map<String, Object>> fields, List<WarnCalFieldBo> expFields, Set<String> hideFields, CloseCallBack closeCallBack){
        try {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_warncalconfig");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("hideFields", hideFields);
            // 源数据字段
            if(fields != null){
                // A null list leaves the fields key unset rather than sending an empty JSON array.
                parameter.setCustomParam("fields", SerializationUtils.toJsonString(fields));
            }
            // 其他公式字段
            setCommonParameter(parameter,expFields,closeCallBack);
            //打开组件
            view.showForm(parameter);
        }catch(Exception exception){
            LOG.error("error:", exception);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public static void showFormForEditForAnObj(IFormView view, WarnCalFieldBo currentExpField, List<Map<String, Object>> fields, List<WarnCalFieldBo> expFields, Set<String> hideFields, CloseCallBack closeCallBack){
        try {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hrcs_warncalconfig");
            // The dialog starts with the caller's status; the preset check below may downgrade it
            // to VIEW.
            parameter.setStatus(view.getFormShowParameter().getStatus());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("hideFields", hideFields);
            // 源数据字段
            if(fields != null){
                parameter.setCustomParam("fields", SerializationUtils.toJsonString(fields));
            }
            // 当前公式字段
            parameter.setCustomParam("currentCalField", SerializationUtils.toJsonString(currentExpField));
            // 系统预置数据的编辑界面为查看态
            OperationStatus status = view.getFormShowParameter().getStatus();
            String statusParam = status.toString();
            // The cast unboxes issyspreset, so a null value throws and is caught below, and no
            // dialog opens. Example: a caller in EDIT on a preset record opens the dialog in VIEW
            // and passes "VIEW" as the status parameter; in ADDNEW the flag is not read at all.
            if(status == OperationStatus.EDIT && (Boolean)view.getModel().getValue("issyspreset")) {
                statusParam = OperationStatus.VIEW.toString();
                parameter.setStatus(OperationStatus.VIEW);
            }

            parameter.setCustomParam("status", statusParam);

            setCommonParameter(parameter,expFields,closeCallBack);
            //打开组件
            view.showForm(parameter);
        }catch(Exception exception){
            LOG.error("error:", exception);
        }
    }


    @ExcludeFromJacocoGeneratedReport
    private static void setCommonParameter(FormShowParameter parameter, List<WarnCalFieldBo> expField, CloseCallBack closeCallBack){
        // 回调函数
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        // 其他公式字段
        if(expField != null && !expField.isEmpty()){
            parameter.setCustomParam("calFields", SerializationUtils.toJsonString(expField));
        }
    }
}
