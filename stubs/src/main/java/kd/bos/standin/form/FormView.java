// Stand-in internal: the view of one opened form: plug-ins, controls, model, page cache, lifecycle and events, and what it showed.
package kd.bos.standin.form;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.CustomBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Classpath;
import kd.bos.standin.Meta;
import kd.bos.standin.OpBizRules;
import kd.bos.standin.Store;

public class FormView implements IListView, IReportView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.report.", "kd.bos.workflow.component."};

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final FormShowParameter param;
    private final JSONObject meta;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final AbstractReportListDataPlugin queryPlugin;
    private final FormModel model;
    private final Map<String, Control> controls = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> cache = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Map<String, Object>> states = new ConcurrentHashMap<>();
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    private final List<FormView> children = new ArrayList<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<Map<String, List<Object>>> commonFilter = new ArrayList<>();
    private List<AbstractReportColumn> reportColumns = new ArrayList<>();
    private String confirmText;
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private volatile boolean closed;

    private FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.meta = Meta.form(param.getFormId()) == null ? new JSONObject() : Meta.form(param.getFormId());
        boolean inline = meta.containsKey("fields") || meta.containsKey("entries");
        this.model = new FormModel(this, (isList() || isReport()) && !inline ? null : Meta.type(getFormId()), meta);
        Meta.list(meta, "controls").forEach(c -> add(c.getString("key"), newControl(c.getString("type"))));
        List<Object> own = meta.getJSONArray("plugins") == null ? List.of() : meta.getJSONArray("plugins");
        own.forEach(name -> plugins.add(Classpath.newInstance((String) name, AbstractFormPlugin.class)));
        // a plug-in added by a show parameter may be another app's, not on the classpath
        param.getCustPlugins().stream().filter(Classpath::exists)
            .forEach(name -> plugins.add(Classpath.newInstance(name, AbstractFormPlugin.class)));
        plugins.forEach(p -> p.setView(this));
        String query = meta.getString("queryPlugin");
        this.queryPlugin = query == null ? null : Classpath.newInstance(query, AbstractReportListDataPlugin.class);
        Meta.list(meta, "filters").forEach(f -> filterColumns.add("CustomBaseDataFilterColumn".equals(f.getString("type"))
            ? new CustomBaseDataFilterColumn(f.getString("key")) : new CommonFilterColumn(f.getString("key"))));
    }

    /** Opens a form as the platform does: plug-ins, listeners, filter container, data (new or loaded), binding. */
    public static FormView open(FormShowParameter param, FormView parent) {
        FormView v = new FormView(param, parent);
        PAGES.put(v.pageId, v);
        v.fire(AbstractFormPlugin.class, AbstractFormPlugin::initialize);
        EventObject e = new EventObject(v);
        v.fire(AbstractFormPlugin.class, p -> p.registerListener(e));
        fire(new ArrayList<>(v.controls.values()), EntryGrid.class, EntryGrid::keepListeners);
        if (v.isList()) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(v, v.filterColumns);
            v.fire(AbstractListPlugin.class, p -> p.filterContainerInit(args));
            v.fire(AbstractListPlugin.class, p -> p.filterColumnSetFilter(new SetFilterEvent(v)));
        } else if (v.isReport()) {
            FilterContainerInitEvent init = new FilterContainerInitEvent(v, v.filterColumns);
            v.fire(AbstractReportFormPlugin.class, p -> v.call(p, "filterContainerInit", init, v.queryParam));
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null && v.model.getType() != null) {
            v.model.load(pk);
        } else {
            BizDataEventArgs args = new BizDataEventArgs(v);
            v.fire(AbstractFormPlugin.class, p -> p.createNewData(args));
            v.model.create();
            v.fire(AbstractFormPlugin.class, p -> p.afterCreateNewData(e));
        }
        v.fire(AbstractFormPlugin.class, p -> p.beforeBindData(e));
        v.fire(AbstractFormPlugin.class, p -> p.afterBindData(e));
        return v;
    }

    /**
     * A request ends: the client gets the entry grids' rows. Where an entry's rows changed, each row goes through the
     * grid's packageData once per operation column bound to the entry (form file: "entry", "items"); then the
     * packageData listeners added during the request are dropped.
     */
    public static void flush() {
        PAGES.values().forEach(FormView::pack);
    }

    private void pack() {
        Meta.list(meta, "controls").stream().filter(c -> "OperationColumn".equals(c.getString("type")))
            .forEach(c -> this.<OperationColumn>getControl(c.getString("key"))
                .pack(getControl(c.getString("entry")), c.getJSONArray("items").toJavaList(String.class)));
        fire(new ArrayList<>(controls.values()), EntryGrid.class, EntryGrid::endRequest);
    }

    /** Calls every plug-in of the form that has this type, in the order of the form's plug-in list. */
    public <T> void fire(Class<T> type, Consumer<T> call) {
        fire(plugins, type, call);
    }

    /** Calls each of the targets (plug-ins, listeners) that has this type; on a copy, as a call may add targets. */
    public static <T> void fire(List<?> targets, Class<T> type, Consumer<T> call) {
        new ArrayList<>(targets).stream().filter(type::isInstance).map(type::cast).forEach(call);
    }

    public FormModel getModel() {
        return model;
    }

    public String getFormId() {
        return param.getFormId();
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** The control with this key; a field without a control of its own gets its editor; null if none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        Object p = c == null ? model.property(key) : null;
        if (p != null) {
            c = add(key, p instanceof EntryProp ? new EntryGrid()
                : p instanceof DynamicComplexProperty ? new BasedataEdit() : new TextEdit());
        }
        return (T) c;
    }

    /** The control with this key, made as a plain control if the form has none (a listener can always be added). */
    public Control control(String key) {
        Control c = getControl(key);
        return c != null ? c : add(key, new Control());
    }

    /** What the plug-ins told the client about a control or field (enable, visible, text, ...). */
    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    public List<String> getShown() {
        return shown;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // Returns the same view, plug-ins included, while the platform's getViewNoPlugin gives the
        // view without its plug-ins.
        return PAGES.get(pageId);
    }

    /** The only service the code asks for is IClientViewProxy: control method calls are recorded in the control's state. */
    @Override
    public <T> T getService(Class<T> type) {
        IClientViewProxy proxy = (key, method, args) -> state(key).put(method, Arrays.asList(args));
        return type.cast(proxy);
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(pageId);
        p.setParentFormId(getFormId());
        children.add(open(p, this));
    }

    /** beforeClosed may cancel; a closed child calls its parent back (closedCallBack) with what it returned. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(AbstractFormPlugin.class, p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        PAGES.remove(pageId);
        if (parent != null && param.getCloseCallBack() != null) {
            ClosedCallBackEvent back = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
            parent.callBack(param.getCloseCallBack().getPlugin(), p -> p.closedCallBack(back));
        }
    }

    /**
     * Only recorded in shown; the platform opens the url in the user's browser.
     */
    @Override
    public void openUrl(String url) {
        shown.add(url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void showTipNotification(String msg) {
        shown.add(msg);
    }

    @Override
    public void showTipNotification(String msg, Integer duration) {
        // The duration is ignored here; the platform uses it as the notification's display time.
        shown.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        shown.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        shown.add(msg);
    }

    @Override
    public void showMessage(String msg) {
        shown.add(msg);
    }

    /**
     * The message type is ignored and the text is recorded like an error message; the platform
     * shows a box of that type.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        showErrMessage(msg, detail);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        shown.add(msg);
        if (detail != null && !detail.isEmpty()) {
            shown.add(detail);
        }
    }

    /**
     * The options are ignored and only the latest confirm is kept; nothing is shown, and the
     * answer comes only through answerConfirm.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmText = msg;
        confirmListener = listener;
    }

    /** The user answers the pending confirm: OK counts as Yes. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = confirmListener;
        if (l == null) {
            throw new IllegalStateException("no confirm is shown on " + getFormId());
        }
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(),
            result == MessageBoxResult.OK ? MessageBoxResult.Yes : result);
        callBack(l.getPlugin(), p -> p.confirmCallBack(e));
    }

    /**
     * Only recorded in state; the platform sends enable and visible changes to the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(k -> state(k).put("enable", enable));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).forEach(k -> state(k).put("visible", visible));
    }

    /**
     * Empty body: the platform pushes the control's current value to the client, while here
     * nothing is refreshed.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty body: the platform sends the given view's pending actions to its client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * beforeDoOperation (may cancel), the operation, the operation business rules bound to it (on the bill's data, a list's
     * selected rows), afterDoOperation. Save and delete persist (a bill's data, a list's selected rows), newentry /
     * deleteentry add a row to / delete the selected rows of their entry; others do nothing.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject def = Meta.list(meta, "operations").stream().filter(o -> operateKey.equals(o.getString("key"))).findFirst()
            .orElse(new JSONObject());
        String type = def.getString("type") != null ? def.getString("type")
            : operateKey.startsWith("donothing") ? "donothing" : operateKey;
        FormOperate op = operation(type, operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(AbstractFormPlugin.class, p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        MainEntityType entity = isList() ? Meta.type(meta.getString("entity")) : isReport() ? null : model.getType();
        DynamicObject[] operated = entity == null ? null : isList()
            ? Store.load(entity, selectedPks()).toArray(new DynamicObject[0])
            : new DynamicObject[] {model.getDataEntity()};
        try {
            execute(type, def.getString("entry"), result);
            if (entity != null) {
                OpBizRules.run(entity.getName(), operateKey, operated);
            }
        } catch (RuntimeException ex) {
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(ex::getMessage);
            shown.add(ex.getMessage());
        }
        fire(AbstractFormPlugin.class, p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        return result;
    }

    private void execute(String type, String entry, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        boolean stored = data != null && model.getType().getAlias() != null && !isList() && !isReport();
        if ("save".equals(type) && stored) {
            SaveServiceHelper.save(new DynamicObject[] {data});
            result.getSuccessPkIds().add(data.getPkValue());
            model.setDataChanged(false);
        } else if ("delete".equals(type) && (stored || isList())) {
            Object[] pks = isList() ? selectedPks().toArray()
                : new Object[] {data.getPkValue()};
            DeleteServiceHelper.delete(isList() ? Meta.type(meta.getString("entity")) : model.getType(), pks);
            result.getSuccessPkIds().addAll(Arrays.asList(pks));
        } else if ("newentry".equals(type)) {
            model.batchCreateNewEntryRow(entry, 1);
        } else if ("deleteentry".equals(type) && this.<EntryGrid>getControl(entry).getSelectRows().length > 0) {
            model.deleteEntryRows(entry, this.<EntryGrid>getControl(entry).getSelectRows());
        }
    }

    /** The operation a toolbar item or button runs: its "operation" in the form file, else the operation with its key. */
    public String itemOperation(String itemKey) {
        String op = Meta.list(meta, "controls").stream().filter(c -> itemKey.equals(c.getString("key")))
            .map(c -> c.getString("operation")).filter(o -> o != null).findFirst().orElse(itemKey);
        MainEntityType t = isList() ? Meta.type(meta.getString("entity")) : model.getType();
        boolean known = Meta.list(meta, "operations").stream().anyMatch(o -> op.equals(o.getString("key")))
            || t != null && t.getOperations().stream().anyMatch(o -> op.equals(o.get("key")));
        return known ? op : null;
    }

    private List<Object> selectedPks() {
        return getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList list = first(BillList.class);
        return list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The rows of a list form: setFilter, beforeCreateListDataProvider, then the provider's data. */
    public DynamicObjectCollection listRows() {
        SetFilterEvent filter = new SetFilterEvent(this);
        fire(AbstractListPlugin.class, p -> p.setFilter(filter));
        List<QFilter> filters = new ArrayList<>(filter.getCustomQFilters());
        filters.addAll(commonQFilters().values());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setListQuery(meta.getString("entity"), filters.toArray(new QFilter[0]), meta.getString("orderBy"));
        return provider.getData(0, Integer.MAX_VALUE);
    }

    /** The filter container's search: the common filter of the field gets these values; a report runs its query. */
    public void filterSearch(String field, List<Object> values) {
        Map<String, List<Object>> current = commonFilter.stream().filter(m -> field.equals(m.get("FieldName").get(0)))
            .findFirst().orElseGet(() -> {
                Map<String, List<Object>> m = new HashMap<>();
                m.put("FieldName", new ArrayList<>(List.of(field)));
                commonFilter.add(m);
                return m;
            });
        current.put("Value", new ArrayList<>(values));
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", commonFilter);
        filterValues.put("schemefilter", new ArrayList<>());
        SearchClickEvent click = new SearchClickEvent(this, new ArrayList<>(), filterValues, commonQFilters());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(click, current);
        fire(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        fire(AbstractReportFormPlugin.class, p -> p.filterContainerSearchClick(args));
        if (isReport()) {
            List<FilterItemInfo> items = queryParam.getFilter().getFilterItems();
            commonFilter.forEach(m -> items.removeIf(i -> m.get("FieldName").contains(i.getPropName())));
            commonFilter.stream().filter(m -> !values(m).isEmpty())
                .forEach(m -> items.add(new FilterItemInfo((String) m.get("FieldName").get(0), values(m), "in")));
            runReport();
        }
    }

    /** The user opens the F7 of a filter field: the filters the plug-ins add to it. */
    public List<QFilter> filterF7(String field) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field);
        fire(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(e));
        fire(AbstractReportFormPlugin.class, p -> p.filterContainerBeforeF7Select(e));
        return e.getQfilters();
    }

    /** Runs the report: the query plug-in's columns, batches and query per batch, then processRowData. */
    public DynamicObjectCollection runReport() {
        try {
            reportColumns = queryPlugin.getColumns(new ArrayList<>());
            IReportBatchQueryInfo batch = queryParam.byBatchInfo();
            List<Row> all = new ArrayList<>();
            queryPlugin.queryBatchBy(queryParam).forEach(all::add);
            List<DataSet> parts = new ArrayList<>();
            int n = batch.getCountPerBatch();
            for (int i = 0; i < all.size(); i += n) {
                batch.setCurrentBatchRows(all.subList(i, Math.min(all.size(), i + n)));
                parts.add(queryPlugin.query(queryParam, null));
            }
            DynamicObjectCollection rows = reportRows(parts);
            ReportList grid = first(ReportList.class);
            fire(AbstractReportFormPlugin.class, p -> p.processRowData(grid == null ? null : grid.getKey(), rows, queryParam));
            if (grid != null) {
                grid.setRows(rows);
            }
            return rows;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** Export of the report: its rows as the plug-ins leave them after preProcessExportData. */
    public DynamicObjectCollection export() {
        ReportList grid = first(ReportList.class);
        DynamicObjectCollection data = new DynamicObjectCollection(grid.getRows().getDynamicObjectType(), null);
        data.addAll(grid.getRows());
        fire(AbstractReportFormPlugin.class, p -> p.preProcessExportData(reportColumns, data, new NumberFormatProvider()));
        return data;
    }

    /** The first control of this type on the form, or null. */
    public <T> T first(Class<T> type) {
        return controls.values().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private DynamicObjectCollection reportRows(List<DataSet> parts) {
        Set<String> names = new LinkedHashSet<>();
        parts.forEach(ds -> Arrays.stream(ds.getRowMeta().getFields()).map(Field::getName).forEach(names::add));
        reportColumns.stream().filter(c -> c instanceof ReportColumn).map(c -> ((ReportColumn) c).getFieldKey()).forEach(names::add);
        Meta.list(meta, "columns").forEach(c -> names.add(c.getString("key")));
        DynamicObjectType type = new DynamicObjectType(getFormId());
        type.addProperty(new DynamicProperty("fseq", Integer.class, null, null));
        names.forEach(n -> type.addProperty(new DynamicProperty(n, Object.class, null, null)));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DataSet ds : parts) {
            Field[] fields = ds.getRowMeta().getFields();
            for (Row r : ds) {
                DynamicObject o = new DynamicObject(type);
                o.set("fseq", rows.size());
                for (int i = 0; i < fields.length; i++) {
                    o.set(fields[i].getName(), r.get(i));
                }
                rows.add(o);
            }
        }
        return rows;
    }

    private Map<String, QFilter> commonQFilters() {
        Map<String, QFilter> filters = new LinkedHashMap<>();
        commonFilter.stream().filter(m -> !values(m).isEmpty()).forEach(
            m -> filters.put((String) m.get("FieldName").get(0), new QFilter((String) m.get("FieldName").get(0), "in", values(m))));
        return filters;
    }

    /** The non-blank values of a common filter. */
    private static List<Object> values(Map<String, List<Object>> filter) {
        List<Object> values = new ArrayList<>(filter.getOrDefault("Value", List.of()));
        values.removeIf(v -> v == null || v.toString().trim().isEmpty());
        return values;
    }

    private void callBack(Object target, Consumer<AbstractFormPlugin> call) {
        if (plugins.contains(target)) {
            call.accept((AbstractFormPlugin) target);
        } else {
            fire(AbstractFormPlugin.class, call);
        }
    }

    private static FormOperate operation(String type, String key) {
        switch (type) {
            case "save":
                return new Save(key);
            case "delete":
                return new Delete(key);
            case "moveentryup":
                return new MoveEntryUp(key);
            case "moveentrydown":
                return new MoveEntryDown(key);
            case "donothing":
                return new Donothing(key);
            default:
                return new FormOperate(key);
        }
    }

    private boolean isList() {
        return "list".equals(meta.getString("formType"));
    }

    private boolean isReport() {
        return "report".equals(meta.getString("formType"));
    }

    private Control add(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
        return c;
    }

    private void call(Object target, String method, Object... args) {
        try {
            Method m = Arrays.stream(AbstractReportFormPlugin.class.getDeclaredMethods())
                .filter(x -> x.getName().equals(method)).findFirst().orElseThrow();
            m.setAccessible(true);
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Control newControl(String type) {
        return Arrays.stream(CONTROL_PACKAGES).map(p -> p + type).filter(Classpath::exists).findFirst()
            .map(c -> Classpath.newInstance(c, Control.class)).orElseGet(Control::new);
    }
}
