/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;

/** A control on a form: remembers its key, view, model and the listeners added to it. */
public class Control {
    private String key;
    private IFormView view;
    private IDataModel model;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    /** Records on the view what this control was told to show. */
    protected void record(String action, Object value) {
        if (view instanceof BaseView) {
            ((BaseView) view).record(action + ":" + key, value);
        }
    }
}
