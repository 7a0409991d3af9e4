/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.mvc.base;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.cache.PageCache;

/**
 * The one view class of the stand-in host (form and bill view). It holds the show parameter, model,
 * page cache, plugins and controls of one page, and records what it shows in {@link #getActions()}.
 */
public class BaseView implements IFormView, IBillView {
    private static final Map<String, BaseView> VIEWS = new HashMap<>();

    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> customControlKeys = new HashSet<>();
    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();
    private IDataModel model;
    private IFormView parentView;
    private List<Object> lastConfirm;
    private Object returnData;

    public BaseView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString());
        }
        this.pageId = formShowParameter.getPageId();
        this.pageCache = new PageCache(pageId);
        VIEWS.put(pageId, this);
    }

    /** Binds a plugin to this view; plugins get the events in the order they were added. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(IDataModel model) {
        this.model = model;
        if (model instanceof BaseModel) {
            ((BaseModel) model).setPlugins(plugins);
        }
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void addControl(Control control) {
        control.setView(this);
        control.setModel(model);
        controls.put(control.getKey(), control);
    }

    /** What the view was told to show, in order: (action, value). */
    public List<Map.Entry<String, Object>> getActions() {
        return actions;
    }

    public void record(String action, Object value) {
        actions.add(new SimpleEntry<>(action, value));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** A control of the form; one added by addCustomControls is asked of the plugins first. */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && customControlKeys.contains(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control != null) {
                addControl(control);
            }
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // Gives the same view as getView, plugins and all, whereas the platform's getViewNoPlugin
        // returns the page's view without its plugins.
        return VIEWS.get(pageId);
    }

    @Override
    public void addCustomControls(String... keys) {
        customControlKeys.addAll(Arrays.asList(keys));
    }

    /** Runs an operation through the plugins: beforeDoOperation, then afterDoOperation unless cancelled. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        record("invokeOperation", operateKey);
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs beforeArgs = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(beforeArgs);
        }
        OperationResult result = new OperationResult(!beforeArgs.isCancel() && FormHost.validate(this, operate));
        if (result.isSuccess()) {
            FormHost.execute(this, operate);
            AfterDoOperationEventArgs afterArgs = new AfterDoOperationEventArgs(operate, result);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterDoOperation(afterArgs);
            }
            FormHost.closeAfter(this, operate);
        }
        return result;
    }

    /**
     * Records the child form and opens it (see FormHost.open): from its metadata, or a bare child view
     * whose model keeps values by name. Its custom params travel as JSON, as between pages.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(parameter.getCustomParams()));
        parameter.getCustomParams().clear();
        parameter.getCustomParams().putAll(params);
        record("showForm", parameter);
        FormHost.open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent", data);
    }

    /** The data last returned to the parent (the parent's closedCallBack gets it when this page closes). */
    public Object getReturnData() {
        return returnData;
    }

    /** The last confirm shown: message, listener and custom value. */
    public List<Object> getLastConfirm() {
        return lastConfirm;
    }

    @Override
    public void showTipNotification(String msg) {
        record("showTipNotification", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("showErrorNotification", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        // The listener is only kept in lastConfirm and recorded, and nothing here ever calls it,
        // whereas the platform shows a dialog and calls the listener's confirmCallBack with the
        // user's answer.
        lastConfirm = Arrays.asList(msg, listener, customValue);
        record("showConfirm", lastConfirm);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        record("showFieldTip", fieldTip);
    }

    @Override
    public void showLoading(LocaleString text) {
        record("showLoading", text);
    }

    @Override
    public void hideLoading() {
        record("hideLoading", null);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible:" + visible, Arrays.asList(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable:" + enable, Arrays.asList(keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
        record("setStatus", status);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        record("setBillStatus", status);
    }

    @Override
    public void updateView(String key) {
        record("updateView", key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata:" + key, metadata);
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view == null ? null : view.getPageId());
    }
}
