/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.operate.OperationResult;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void addCustomControls(String... keys);

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showFieldTip(FieldTip fieldTip);

    void showLoading(LocaleString text);

    void hideLoading();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);
}
