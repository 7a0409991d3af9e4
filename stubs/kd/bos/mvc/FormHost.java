/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The stand-in host: opens a form from its metadata (view, model, page cache, controls, plugins and
 * the opening events) and passes on what the user does. What the view shows is in
 * {@link BaseView#getActions()}.
 */
public class FormHost {

    private FormHost() {
    }

    /** Puts records in the store: {"entity number": [{field: value, ...}, ...]}. */
    @SuppressWarnings("unchecked")
    public static void putRecords(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            MainEntityType type = (MainEntityType) helper.generateEmptyDynamicObject().getDataEntityType();
            for (Object record : data.getJSONArray(entity)) {
                helper.saveOne(FormMetadata.toDataEntity(type, (Map<String, Object>) record));
            }
        }
    }

    /** Opens the form on a new record (pkId null) or on the stored record of that id, for edit. */
    public static BaseView open(String formId, Object pkId) {
        FormMetadata meta = FormMetadata.get(formId);
        BaseShowParameter parameter = meta != null && meta.isBill() ? new BillShowParameter() : new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setBillStatus(pkId == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        }
        return open(parameter, null);
    }

    /**
     * Opens the form of the show parameter as a child of parent (or none): a new record, the stored
     * record of its pk id (status EDIT or VIEW), or a copy of it (status ADDNEW with a pk id). A form
     * the project has no metadata for gets a bare view whose model keeps values by name.
     */
    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        FormMetadata meta = FormMetadata.get(parameter.getFormId());
        BaseView view = new BaseView(parameter);
        view.setParentView(parent);
        if (meta == null) {
            view.setModel(new BaseModel(null, new DynamicObject()));
            return view;
        }
        if (meta.getCaption() != null && parameter.getFormConfig().getCaption() == null) {
            parameter.getFormConfig().setCaption(new LocaleString(meta.getCaption()));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(meta.getEntityNumber());
        BaseModel model = new BaseModel(type, new DynamicObject(type));
        view.setModel(model);
        addControls(view, meta, type);
        for (String plugin : meta.getPlugins()) {
            view.addPlugin(newInstance(plugin));
        }
        List<AbstractFormPlugin> plugins = view.getPlugins();
        EventObject viewEvent = new EventObject(view);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(viewEvent));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, type);
        plugins.forEach(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
            model.setDataEntityType(type);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            view.record("loadCustomControlMetas", metas.getItems());
        }
        Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        EventObject modelEvent = new EventObject(model);
        if (pkId == null) {
            model.setDataEntity(newData(type, FormMetadata.toDataEntity(type, meta.getDefaults())));
            plugins.forEach(p -> p.afterCreateNewData(modelEvent));
        } else if (parameter.getStatus() == OperationStatus.ADDNEW) {
            DynamicObject copy = newData(type, load(meta, pkId));
            copy.set("id", 0L);
            copy.getValues().values().stream().filter(DynamicObjectCollection.class::isInstance)
                    .forEach(rows -> ((DynamicObjectCollection) rows).forEach(row -> row.set("id", 0L)));
            copy.getDataEntityState().setFromDatabase(false);
            model.setDataEntity(copy);
            plugins.forEach(p -> p.afterCopyData(modelEvent));
        } else {
            LoadDataEventArgs loadArgs = new LoadDataEventArgs(model);
            plugins.forEach(p -> p.loadData(loadArgs));
            model.setDataEntity(newData(type, load(meta, pkId)));
            plugins.forEach(p -> p.afterLoadData(modelEvent));
        }
        plugins.forEach(p -> p.beforeBindData(viewEvent));
        plugins.forEach(p -> p.afterBindData(viewEvent));
        for (String key : meta.getControls().keySet()) {
            Control control = view.getControl(key);
            if (control instanceof MobTable) {
                ((MobTable) control).requestData();
            }
        }
        return view;
    }

    private static DynamicObject load(FormMetadata meta, Object pkId) {
        DynamicObject stored = new HRBaseServiceHelper(meta.getEntityNumber()).loadSingle(pkId);
        if (stored == null) {
            throw new IllegalArgumentException("no " + meta.getEntityNumber() + " stored with id " + pkId);
        }
        return stored;
    }

    /** A data entity of the type: the stored values given, the fields not given at their empty values. */
    private static DynamicObject newData(MainEntityType type, DynamicObject stored) {
        DynamicObject data = new DynamicObject(type);
        if (stored != null) {
            data.getValues().putAll(stored.getValues());
            data.getDataEntityState().setFromDatabase(stored.getDataEntityState().getFromDatabase());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            Object empty = property instanceof BooleanProp ? Boolean.FALSE
                    : property instanceof IntegerProp ? Integer.valueOf(0)
                    : property instanceof BigIntProp ? Long.valueOf(0L)
                    : property instanceof DecimalProp ? BigDecimal.ZERO
                    : property instanceof MuliLangTextProp ? new OrmLocaleValue()
                    : property instanceof TextProp ? ""
                    : property instanceof EntryProp ? new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType())
                    : null;
            data.getValues().putIfAbsent(property.getName(), empty);
        }
        return data;
    }

    private static void addControls(BaseView view, FormMetadata meta, MainEntityType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            Control edit = property instanceof BasedataProp ? new BasedataEdit()
                    : property instanceof ComboProp ? new ComboEdit()
                    : property instanceof EntryProp ? new EntryGrid() : new Control();
            if (edit instanceof EntryGrid) {
                ((EntryGrid) edit).setEntryKey(property.getName());
            }
            add(view, edit, property.getName());
        }
        meta.getItems().keySet().forEach(key -> add(view, new Control(), key));
        meta.getControls().forEach((key, kind) -> add(view, newControl(view, key, kind), key));
    }

    private static void add(BaseView view, Control control, String key) {
        control.setKey(key);
        view.addControl(control);
    }

    private static Control newControl(BaseView view, String key, Object kind) {
        Map<?, ?> options = kind instanceof Map ? (Map<?, ?>) kind : null;
        switch (options != null ? String.valueOf(options.get("type")) : String.valueOf(kind)) {
            case "tab":
                Tab tab = new Tab();
                for (Object page : options == null ? Collections.emptyList() : (List<?>) options.get("pages")) {
                    Control pageControl = new Control();
                    add(view, pageControl, String.valueOf(page));
                    tab.getItems().add(pageControl);
                }
                return tab;
            case "custom":
                return new CustomControl();
            case "hrfilter":
                return new HRFilter();
            case "label":
                return new Label();
            case "html":
                return new Html();
            case "tree":
                return new TreeView();
            case "search":
                return new Search();
            case "flex":
                return new Container();
            case "entrygrid":
                EntryGrid grid = new EntryGrid();
                grid.setEntryKey(key);
                return grid;
            case "mobtable":
                return new MobTable();
            default:
                return new Control();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /**
     * The operation itself, run by BaseView.invokeOperation between beforeDoOperation and
     * afterDoOperation: the operation plugins the metadata names, then for "save" the data entity stored.
     */
    public static void execute(BaseView view, AbstractOperate operate) {
        FormMetadata meta = FormMetadata.get(view.getFormShowParameter().getFormId());
        if (meta == null) {
            return;
        }
        DynamicObject data = view.getModel().getDataEntity();
        for (String name : meta.getOpPlugins(operate.getOperateKey())) {
            AbstractOperationServicePlugIn plugin = newInstance(name);
            plugin.setOption(operate.getOption());
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(new DynamicObject[] {data}));
        }
        if ("save".equals(operate.getOperateKey())) {
            Object pk = new HRBaseServiceHelper(meta.getEntityNumber()).saveOne(data);
            if (view.getFormShowParameter() instanceof BaseShowParameter) {
                ((BaseShowParameter) view.getFormShowParameter()).setPkId(pk);
            }
            view.record("save", pk);
        }
    }

    /** The operation's check of the fields it needs filled ("mustinput"): a tip and false when one is empty. */
    public static boolean validate(BaseView view, AbstractOperate operate) {
        FormMetadata meta = FormMetadata.get(view.getFormShowParameter().getFormId());
        for (Map.Entry<String, Object> field : meta == null ? Collections.<String, Object>emptyMap().entrySet()
                : meta.getMustInput(operate.getOperateKey()).entrySet()) {
            Object value = view.getModel().getValue(field.getKey());
            if (value instanceof ILocaleString ? StringUtils.isBlank(((ILocaleString) value).getLocaleValue())
                    : value == null || StringUtils.isBlank(value.toString())) {
                view.showTipNotification("请填写“" + field.getValue() + "”。");
                return false;
            }
        }
        return true;
    }

    /** Closes the page after an operation that closes it ("closeoperations"). */
    public static void closeAfter(BaseView view, AbstractOperate operate) {
        FormMetadata meta = FormMetadata.get(view.getFormShowParameter().getFormId());
        if (meta != null && meta.closes(operate.getOperateKey())) {
            close(view);
        }
    }

    /** A toolbar item click: beforeItemClick and itemClick to the plugins, then the item's operation unless cancelled. */
    public static void click(BaseView view, String itemKey) {
        String operationKey = FormMetadata.get(view.getFormShowParameter().getFormId()).getItems().get(itemKey);
        Control item = view.getControl(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(item, itemKey, operationKey);
        view.getPlugins().forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(item, itemKey, operationKey);
        view.getPlugins().forEach(p -> p.itemClick(click));
        if (operationKey != null) {
            view.invokeOperation(operationKey);
        }
    }

    /** An event a custom control sends (eventArgs as the control sends it, often JSON). */
    public static void customEvent(BaseView view, String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        view.getPlugins().forEach(p -> p.customEvent(args));
    }

    /** The F7 button of a basedata field: beforeF7Select to its listeners, then the list shown; returns the list's view. */
    public static BaseView f7(BaseView view, String fieldKey) {
        BasedataEdit edit = view.getControl(fieldKey);
        BasedataProp property = (BasedataProp) view.getModel().getProperty(fieldKey);
        FormShowParameter list = new FormShowParameter();
        list.setFormId("bos_listf7");
        list.setCustomParam("billFormId", property.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list);
        edit.getListeners().stream().filter(BeforeF7SelectListener.class::isInstance)
                .forEach(l -> ((BeforeF7SelectListener) l).beforeF7Select(event));
        view.showForm(list);
        return (BaseView) view.getView(list.getPageId());
    }

    /** The answer to the last confirm the view showed: confirmCallBack to its listener's plugin. */
    public static void answerConfirm(BaseView view, MessageBoxResult result) {
        List<?> confirm = view.getLastConfirm();
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm.get(1);
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(
                    new MessageBoxClosedEvent(view, listener.getCallBackId(), result, (String) confirm.get(2)));
        }
    }

    public static void treeNodeClick(BaseView view, String treeKey, Object parentNodeId, Object nodeId, boolean doubleClick) {
        Control tree = view.getControl(treeKey);
        TreeNodeEvent event = new TreeNodeEvent(tree, parentNodeId, nodeId);
        tree.getListeners().stream().filter(TreeNodeClickListener.class::isInstance).map(TreeNodeClickListener.class::cast)
                .forEach(l -> {
                    if (doubleClick) {
                        l.treeNodeDoubleClick(event);
                    } else {
                        l.treeNodeClick(event);
                    }
                });
    }

    public static void search(BaseView view, String searchKey, String text) {
        Control search = view.getControl(searchKey);
        SearchEnterEvent event = new SearchEnterEvent(search, text);
        search.getListeners().stream().filter(SearchEnterListener.class::isInstance)
                .forEach(l -> ((SearchEnterListener) l).search(event));
    }

    /**
     * A request of an entry grid (a column filter, a sort, a page), served as each request is: on the grid got
     * anew (a plugin's onGetControl first); then the grid sends the page it is on, whose data is returned.
     */
    public static Map<String, Object> gridRequest(BaseView view, String gridKey, java.util.function.Consumer<EntryGrid> request) {
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(view, gridKey);
        view.getPlugins().forEach(p -> p.onGetControl(args));
        if (args.getControl() != null) {
            view.addControl(args.getControl());
        }
        EntryGrid grid = view.getControl(gridKey);
        request.accept(grid);
        return grid.getEntryData().getData();
    }

    /** The view of the child form of that id the view showed last. */
    public static BaseView child(BaseView view, String formId) {
        for (int i = view.getActions().size() - 1; i >= 0; i--) {
            Map.Entry<String, Object> action = view.getActions().get(i);
            if ("showForm".equals(action.getKey()) && formId.equals(((FormShowParameter) action.getValue()).getFormId())) {
                return (BaseView) view.getView(((FormShowParameter) action.getValue()).getPageId());
            }
        }
        return null;
    }

    /** The child form returns the data to its parent and closes. */
    public static boolean closeWithData(BaseView view, Object returnData) {
        view.returnDataToParent(returnData);
        return close(view);
    }

    /**
     * Closes the page: beforeClosed (a plugin may cancel), pageRelease, then the parent's closedCallBack
     * with the data last returned to it (or null) when the page was shown with a CloseCallBack.
     */
    public static boolean close(BaseView view) {
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(view);
        view.getPlugins().forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return false;
        }
        EventObject release = new EventObject(view);
        view.getPlugins().forEach(p -> p.pageRelease(release));
        view.record("close", null);
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (view.getParentView() != null && callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view.getParentView(), callBack.getActionId(),
                    view.getReturnData()));
        }
        return true;
    }

    /** The value of the last action of that name the view recorded, or null. */
    public static Object lastAction(BaseView view, String name) {
        for (int i = view.getActions().size() - 1; i >= 0; i--) {
            if (name.equals(view.getActions().get(i).getKey())) {
                return view.getActions().get(i).getValue();
            }
        }
        return null;
    }
}
