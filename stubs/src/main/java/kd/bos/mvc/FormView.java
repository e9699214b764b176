// Stand-in: an open form and the user actions on it, part of the platform stand-in.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An open form: the platform side of IFormView plus the user's actions (see FormHost).
 */
public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final FormMeta meta;
    protected final FormView parent;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private String confirmMessage;
    private String confirmCustomValue;
    private Object returnData;
    private boolean closed;
    private int depth;

    public FormView(FormShowParameter parameter, FormMeta meta, FormView parent, boolean withModel) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = withModel && meta != null && meta.hasEntity() ? new AbstractFormDataModel(meta) : null;
        if (model != null) {
            model.setListener(this::onModelEvent);
        }
    }

    /** Attaches the plug-ins and runs the opening life cycle. */
    public void open() {
        act(() -> {
            EventObject e = new EventObject(this);
            boolean load = model != null && parameter.getStatus() != OperationStatus.ADDNEW && parameter.getPkId() != null;
            if (load) {
                model.load(parameter.getPkId());
            } else {
                if (model != null) {
                    model.createNewData();
                }
                plugins.forEach(p -> p.afterCreateNewData(e));
            }
            plugins.forEach(p -> p.beforeBindData(e));
            bindEntries(null);
            plugins.forEach(p -> p.afterBindData(e));
            return null;
        });
    }

    protected List<String> pluginNames() {
        return meta == null ? List.of() : meta.getPlugins();
    }

    /**
     * One user action (a request from the client): the platform creates the view's plug-ins anew at
     * its start; the page cache, the model and the controls' states stay. Nested calls (a plug-in
     * invoking an operation) belong to the same action.
     */
    protected <T> T act(Supplier<T> action) {
        if (depth++ == 0) {
            renew();
        }
        try {
            return action.get();
        } finally {
            depth--;
        }
    }

    private void renew() {
        plugins.clear();
        clickListeners.clear();
        itemClickListeners.clear();
        for (Control c : controls.values()) {
            if (c instanceof BasedataEdit) {
                ((BasedataEdit) c).getBeforeF7SelectListeners().clear();
                ((BasedataEdit) c).getBeforeQuickAddNewListeners().clear();
            } else if (c instanceof EntryGrid) {
                ((EntryGrid) c).getHyperClickListeners().clear();
                ((EntryGrid) c).getRowClickListeners().clear();
                ((EntryGrid) c).getDataBindListeners().clear();
            } else if (c instanceof ProgressBar) {
                ((ProgressBar) c).getProgressListeners().clear();
            }
        }
        attach(pluginNames());
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** The plug-in of this action that stands where the given one (of an earlier action) stood. */
    private AbstractFormPlugin current(AbstractFormPlugin earlier) {
        return plugins.stream().filter(p -> p.getClass() == earlier.getClass()).findFirst().orElse(earlier);
    }

    private void attach(List<String> classNames) {
        for (String name : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create plug-in " + name, ex);
            }
        }
    }

    private void onModelEvent(Object event) {
        if (event instanceof PropertyChangedArgs) {
            plugins.forEach(p -> p.propertyChanged((PropertyChangedArgs) event));
        } else if (event instanceof AfterAddRowEventArgs) {
            plugins.forEach(p -> p.afterAddRow((AfterAddRowEventArgs) event));
        }
    }

    /** Fires the data-bind event of the entry grids (all when key is null). */
    private void bindEntries(String key) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid && (key == null || key.equals(c.getKey())) && model != null) {
                EntryGrid grid = (EntryGrid) c;
                List<RowDataEntity> rows = new ArrayList<>();
                List<DynamicObject> data = model.getEntryEntity(grid.getKey());
                for (int i = 0; data != null && i < data.size(); i++) {
                    rows.add(new RowDataEntity(i, data.get(i)));
                }
                EntryGridBindDataEvent ev = new EntryGridBindDataEvent(grid, rows);
                for (EntryGridBindDataListener l : new ArrayList<>(grid.getDataBindListeners())) {
                    l.entryGridBindData(ev);
                }
            }
        }
    }

    // ---- platform side (IFormView) ----

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        if (meta == null) {
            return null;
        }
        String type = meta.getControlType(key);
        if (type == null && meta.isEntry(key)) {
            type = "entrygrid";
        } else if (type == null && meta.isField(key)) {
            type = meta.getFieldType(key);
        }
        if (type == null) {
            return null;
        }
        switch (type) {
            case "container":
                return new Container(key);
            case "daterange":
                return new DateRangeEdit(key);
            case "progressbar":
                return new ProgressBar(key);
            case "button":
                return new Button(key);
            case "label":
                return new Label(key);
            case "filtergrid":
                return new FilterGrid(key);
            case "billlist":
                return new BillList(key);
            case "entrygrid":
                return new EntryGrid(key, model);
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit(key);
            case "combo":
                return new ComboEdit(key);
            case "toolbar":
                return new Control(key);
            default:
                return new TextEdit(key);
        }
    }

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    public void addItemClickListener(String key, AbstractFormPlugin plugin) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        // The visibility is only stored here for isVisible, where a key never set counts as
        // visible; the platform sends it to the client.
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
        bindEntries(null);
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
        bindEntries(key);
    }

    @Override
    public void updateView(String key, int row) {
        // Unlike updateView(key) above, this only records the key with the row (for example
        // "entry#2") and fires no data-bind event. The platform refreshes that row's field on the
        // client.
        updatedKeys.add(key + "#" + row);
    }

    @Override
    public void showMessage(String text) {
        // Unlike the platform, which shows the text to the user in a message box, this stub only
        // adds it to the list that getMessages returns.
        messages.add(text);
    }

    @Override
    public void showTipNotification(String text) {
        // The tip, error and success notifications all go into one list here, so a test cannot
        // tell their kinds apart; the platform shows each kind to the user in its own style.
        notifications.add(text);
    }

    @Override
    public void showErrorNotification(String text) {
        notifications.add(text);
    }

    @Override
    public void showSuccessNotification(String text) {
        notifications.add(text);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, Object confirmType,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // This stub ignores the detail, the options, the confirm type and the button names. On the
        // platform, the options choose which buttons the confirm box offers (such as OK/Cancel or
        // Yes/No), and the button names relabel them. Only the text, the listener and the custom
        // value are kept, and answerConfirm later hands them back.
        confirmMessage = message;
        confirmListener = listener;
        confirmCustomValue = customValue;
    }

    @Override
    public void showForm(FormShowParameter p) {
        // The child form is opened and runs its opening life cycle within this call, before the
        // calling plug-in continues. On the platform, showForm only asks the client to open the
        // form.
        shownForms.add(FormHost.open(p, this));
    }

    @Override
    public void openUrl(String url) {
        // Unlike the platform, which has the client open the URL, this stub only records it for
        // getOpenedUrls.
        openedUrls.add(url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        act(() -> {
            BeforeClosedEvent e = new BeforeClosedEvent(this);
            plugins.forEach(p -> p.beforeClosed(e));
            return null;
        });
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.act(() -> {
                parent.current(callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
                return null;
            });
        }
        closed = true;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return act(() -> {
            FormOperate operate = new FormOperate(operateKey, OperateOption.create());
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            for (AbstractFormPlugin p : plugins) {
                p.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
            OperationResult result = execute(operateKey, operate.getOption());
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (AbstractFormPlugin p : plugins) {
                p.afterDoOperation(after);
            }
            return result;
        });
    }

    /** Runs save/delete/submit/audit on the form's data; any other key succeeds doing nothing. */
    protected OperationResult execute(String operateKey, OperateOption option) {
        DynamicObject[] data = operationData();
        if (List.of("save", "delete", "submit", "audit").contains(operateKey) && data.length > 0) {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityNumber(), data, option);
            if (result.isSuccess() && model != null && "save".equals(operateKey)) {
                model.setDataChanged(false);
                parameter.setPkId(model.getDataEntity().getPkValue());
                parameter.setStatus(OperationStatus.EDIT);
            }
            return result;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    protected DynamicObject[] operationData() {
        return model != null && meta.hasTable() ? new DynamicObject[] {model.getDataEntity()} : new DynamicObject[0];
    }

    protected String entityNumber() {
        return meta.getEntityNumber();
    }

    // ---- the user's actions ----

    /** Types a value into a field: beforeFieldPostBack (cancellable), then the model's setValue. */
    public boolean setValue(String key, Object value) {
        return setValue(key, value, -1);
    }

    public boolean setValue(String key, Object value, int row) {
        return act(() -> {
            String entry = meta.getFieldEntry(key);
            int rowIndex = entry == null ? 0 : row >= 0 ? row : model.getEntryCurrentRowIndex(entry);
            BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), value, rowIndex);
            for (AbstractFormPlugin p : plugins) {
                p.beforeFieldPostBack(e);
            }
            if (e.isCancel()) {
                return false;
            }
            if (row >= 0) {
                model.setValue(key, value, row);
            } else {
                model.setValue(key, value);
            }
            return true;
        });
    }

    public void click(String key) {
        act(() -> {
            EventObject e = new EventObject(getControl(key));
            for (AbstractFormPlugin p : new ArrayList<>(clickListeners.getOrDefault(key, List.of()))) {
                p.click(e);
            }
            return null;
        });
    }

    /** A toolbar item: beforeItemClick (cancellable), then itemClick. Returns false when cancelled. */
    public boolean itemClick(String toolbarKey, String itemKey) {
        return act(() -> {
            List<AbstractFormPlugin> listeners = new ArrayList<>(itemClickListeners.getOrDefault(toolbarKey, List.of()));
            Object source = getControl(toolbarKey);
            BeforeItemClickEvent before = new BeforeItemClickEvent(source == null ? this : source, itemKey);
            for (AbstractFormPlugin p : listeners) {
                p.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return false;
            }
            ItemClickEvent e = new ItemClickEvent(source == null ? this : source, itemKey);
            for (AbstractFormPlugin p : listeners) {
                p.itemClick(e);
            }
            return true;
        });
    }

    /** Opens the picker of a base-data field; returns the list parameter after the listeners ran. */
    public ListShowParameter f7(String key) {
        return f7(key, -1);
    }

    public ListShowParameter f7(String key, int row) {
        return act(() -> {
            BasedataEdit edit = getControl(key);
            String entry = meta.getFieldEntry(key);
            if (entry != null && row >= 0) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bos_listf7");
            p.setBillFormId(meta.getFieldRef(key));
            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(meta.getEntityNumber()).findProperty(key);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, p);
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
            return p;
        });
    }

    /** The quick-add button of a base-data field; returns the parameter of the form it would open. */
    public FormShowParameter quickAddNew(String key) {
        return act(() -> {
            BasedataEdit edit = getControl(key);
            FormShowParameter p = new FormShowParameter();
            p.setFormId(meta.getFieldRef(key));
            BeforeQuickAddNewEvent e = new BeforeQuickAddNewEvent(edit, p);
            for (BeforeQuickAddNewListener l : new ArrayList<>(edit.getBeforeQuickAddNewListeners())) {
                l.beforeQuickAddNew(e);
            }
            return p;
        });
    }

    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
    }

    public void rowClick(String entryKey, int row) {
        act(() -> {
            EntryGrid grid = getControl(entryKey);
            grid.selectRows(row);
            RowClickEvent e = new RowClickEvent(grid);
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                l.entryRowClick(e);
            }
            return null;
        });
    }

    public void hyperlink(String entryKey, String field, int row) {
        act(() -> {
            EntryGrid grid = getControl(entryKey);
            model.setEntryCurrentRowIndex(entryKey, row);
            HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
            for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
                l.hyperLinkClick(e);
            }
            return null;
        });
    }

    /** Answers the open confirm; OK is given as Yes. */
    public void answerConfirm(MessageBoxResult result) {
        act(() -> {
            ConfirmCallBackListener listener = confirmListener;
            if (listener == null) {
                throw new IllegalStateException("no confirm is open");
            }
            confirmListener = null;
            current(listener.getPlugin()).confirmCallBack(
                new MessageBoxClosedEvent(this, listener.getCallBackId(), result, confirmCustomValue));
            return null;
        });
    }

    /** Starts an import: initImportData sees (and may fill) the source rows. */
    public List<Map<String, Object>> importData(List<Map<String, Object>> sourceRows) {
        InitImportDataEventArgs e = new InitImportDataEventArgs(sourceRows);
        plugins.forEach(p -> p.initImportData(e));
        return sourceRows;
    }

    /** The client polls a progress bar: its listeners fill the event. */
    public ProgressEvent progress(String key) {
        return act(() -> {
            ProgressBar bar = getControl(key);
            ProgressEvent e = new ProgressEvent(bar);
            for (ProgresssListener l : new ArrayList<>(bar.getProgressListeners())) {
                l.onProgress(e);
            }
            return e;
        });
    }

    // ---- what the user sees ----

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormView getParent() {
        return parent;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The last form opened from this one, or null. */
    public FormView getChild() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    /** The text of the confirm waiting for an answer, or null. */
    public String getConfirmMessage() {
        return confirmListener == null ? null : confirmMessage;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
