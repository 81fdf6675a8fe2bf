// Stand-in internal: the user's side of the form engine: log in, open forms, act on them as a user does, read what they show.
package kd.bos.standin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.standin.form.FormView;

public final class Host {
    private final FormView view;

    private Host(FormView view) {
        this.view = view;
    }

    public static void login(long userId) {
        Session.login(userId);
    }

    /** Opens a form (a new bill / dynamic form / list / report) with these custom parameters. */
    public static Host open(String formId, Map<String, Object> customParams) {
        return open(formId, customParams, null);
    }

    /** Opens a bill form on the stored bill with this pk (EDIT), or new when pkId is null. */
    public static Host open(String formId, Map<String, Object> customParams, Object pkId) {
        String type = Meta.form(formId) == null ? "" : Meta.form(formId).getString("formType");
        FormShowParameter p = pkId != null || "bill".equals(type) ? new BillShowParameter()
            : "list".equals(type) ? new ListShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        if (pkId != null) {
            ((BillShowParameter) p).setPkId(pkId);
            p.setStatus(OperationStatus.EDIT);
        }
        return new Host(FormView.open(p, null)).respond();
    }

    /** Opens a child form of this one (as its plug-ins' showForm would); a handle on the child. */
    public Host openChild(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        view.showForm(p);
        respond();
        return child(formId);
    }

    /** The view itself (model, page cache, show parameter, ...). */
    public FormView view() {
        return view;
    }

    /** The last child form opened with this form id (showForm), or null. */
    public Host child(String formId) {
        List<FormView> found = view.getChildren().stream().filter(c -> formId.equals(c.getFormId())).collect(Collectors.toList());
        return found.isEmpty() ? null : new Host(found.get(found.size() - 1));
    }

    /** The form ids this form opened, in order. */
    public List<String> opened() {
        return view.getChildren().stream().map(FormView::getFormId).collect(Collectors.toList());
    }

    /** beforeClick (may cancel), then click, to the control's click listeners. */
    public Host click(String key) {
        Control c = view.control(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        c.fire(ClickListener.class, l -> l.beforeClick(before));
        if (!before.isCancel()) {
            EventObject e = new EventObject(c);
            c.fire(ClickListener.class, l -> l.click(e));
        }
        return respond();
    }

    /** beforeItemClick (may cancel), itemClick, then the operation of the item. */
    public Host itemClick(String toolbarKey, String itemKey) {
        Control bar = view.control(toolbarKey);
        String op = view.itemOperation(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey);
        bar.fire(ItemClickListener.class, l -> l.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent e = new ItemClickEvent(bar, itemKey);
            bar.fire(ItemClickListener.class, l -> l.itemClick(e));
            if (op != null) {
                view.invokeOperation(op);
            }
        }
        return respond();
    }

    /** Runs an operation as its button would (beforeDoOperation, the operation, afterDoOperation). */
    public OperationResult operate(String operateKey) {
        OperationResult result = view.invokeOperation(operateKey);
        respond();
        return result;
    }

    /** The user clicks a tree node: it gets the focus, then the click listeners run. */
    public Host treeNodeClick(String treeKey, String parentId, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        TreeNode node = tree.find(nodeId);
        tree.focusNode(node != null ? node : new TreeNode(parentId, nodeId, null));
        tree.treeNodeClick(parentId, nodeId);
        return respond();
    }

    public Host setValue(String key, Object value) {
        view.getModel().setValue(key, value);
        return respond();
    }

    public Host setValue(String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
        return respond();
    }

    /** Selects list rows by pk, or grid rows by index (the last one gets the focus; an entry grid fires entryRowClick). */
    public Host selectRows(String key, Object... rowsOrPks) {
        Control c = view.getControl(key);
        if (c instanceof BillList) {
            ((BillList) c).select(Arrays.asList(rowsOrPks));
            return respond();
        }
        int[] rows = Arrays.stream(rowsOrPks).mapToInt(r -> ((Number) r).intValue()).toArray();
        int focus = rows.length == 0 ? -1 : rows[rows.length - 1];
        ((AbstractGrid) c).selectRows(rows, focus);
        if (c instanceof EntryGrid && focus >= 0) {
            RowClickEvent e = new RowClickEvent(c, focus);
            c.fire(RowClickEventListener.class, l -> l.entryRowClick(e));
        }
        return respond();
    }

    /** The user clicks a hyperlink cell: in a list, billListHyperLinkClick; in a report, the grid's hyperlink listeners. */
    public Host hyperLinkClick(String field, int row) {
        BillList list = view.first(BillList.class);
        if (list != null) {
            list.focus(view.listRows().get(row).getPkValue());
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, row));
            view.fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
            return respond();
        }
        ReportList grid = view.first(ReportList.class);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        grid.fire(HyperLinkClickListener.class, l -> l.hyperLinkClick(e));
        return respond();
    }

    /** The user opens the F7 of a base-data field: beforeF7Select, then (unless cancelled) the selection list opens. */
    public Host f7(String key, int row) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(((DynamicComplexProperty) view.getModel().property(key)).getRefEntity());
        Control c = view.control(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, view.getModel().property(key), p);
        c.fire(BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        if (!e.isCancel()) {
            view.showForm(p);
        }
        return respond();
    }

    /** Answers the confirm shown on this form (OK counts as Yes). */
    public Host answerConfirm(MessageBoxResult result) {
        view.answerConfirm(result);
        return respond();
    }

    /** Closes this (child) form after returning the data to its parent (null: nothing returned). */
    public Host close(Object returnData) {
        view.returnDataToParent(returnData);
        view.close();
        return respond();
    }

    /** Search in the filter container with the values of one common filter field (a report then runs). */
    public Host filterSearch(String field, Object... values) {
        view.filterSearch(field, Arrays.asList(values));
        return respond();
    }

    /** Adds a filter item to the report's query parameter (e.g. createtime >= a date). */
    public Host filterItem(String prop, String compareType, Object value) {
        view.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo(prop, value, compareType));
        return this;
    }

    /** Runs the report query again. */
    public Host refresh() {
        view.runReport();
        return respond();
    }

    /** The filters the plug-ins put on the F7 of a filter field. */
    public List<QFilter> filterF7(String field) {
        return view.filterF7(field);
    }

    /** The report rows as exported (after preProcessExportData). */
    public DynamicObjectCollection export() {
        return view.export();
    }

    /** One poll of a running progress bar (onProgress); its progress, or -1 when it is stopped. */
    public int poll(String barKey) {
        return this.<ProgressBar>control(barKey).poll();
    }

    /** The user types text in a search box and presses Enter. */
    public Host search(String key, String text) {
        Control c = view.control(key);
        SearchEnterEvent e = new SearchEnterEvent(c, text);
        c.fire(SearchEnterListener.class, l -> l.search(e));
        return respond();
    }

    public Object value(String key) {
        return view.getModel().getValue(key);
    }

    public Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /** Rows shown by a control: an entry grid's rows, a list's rows (as the list loads them), a report's rows. */
    public DynamicObjectCollection rows(String key) {
        Control c = view.getControl(key);
        if (c instanceof BillList) {
            return view.listRows();
        }
        return c instanceof ReportList ? ((ReportList) c).getRows() : view.getModel().getEntryEntity(key);
    }

    /** The items of an operation column in a row, as the client shows them (visible, locked) after packageData. */
    public List<OperationColItem> operationItems(String columnKey, int row) {
        FormView.flush();
        return this.<OperationColumn>control(columnKey).items(row);
    }

    public Map<String, Object> focusNode(String treeKey) {
        return this.<TreeView>control(treeKey).getTreeState().getFocusNode();
    }

    /** Tips, notifications and messages shown on this form, in order. */
    public List<String> shown() {
        return view.getShown();
    }

    /** The text of the last confirm shown on this form. */
    public String confirm() {
        return view.getConfirmText();
    }

    /** What the plug-ins told the client about a control or field (enable, visible, text, ...). */
    public Map<String, Object> state(String key) {
        return view.state(key);
    }

    public boolean closed() {
        return view.isClosed();
    }

    public <T extends Control> T control(String key) {
        return view.getControl(key);
    }

    /** The request ends: the client gets what changed (entry rows go through packageData). */
    private Host respond() {
        FormView.flush();
        return this;
    }
}
