/*
 * Lets a user maintain the list of header-level mapping fields (rows of dhc_billmapping with tag
 * "1") in an entry grid, then persist the changes. afterCreateNewData fills the grid from the
 * stored header rows. beforeItemClick checks the delete and save buttons first, and itemClick then
 * runs the save. Saving compares the grid's custom rows with the stored custom header rows by name
 * and number to build add, rename and delete sets. It writes them in one new transaction and tells
 * the parent form to refresh only when something changed. Deleting a field whose values are
 * already mapped in bills first asks for confirmation, which confirmCallBack handles.
 */
package kd.fi.dhc.formplugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.formplugin.util.MappingCfgUtil;

/**
 * 单据映射状态栏目列表设置
 *
 */
public class BillMappingHeaderConfigPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Used only by saveHeaderConfiguration to record the exception before the error notification
     * is shown.
     */
    private Log log = LogFactory.getLog(BillMappingHeaderConfigPlugin.class);

    /**
     * 保存
     */
    private static final String BTN_SAVE = "btnsave";
    /**
     * 删除
     */
    private static final String BTN_DELETE = "btndelete";
    /**
     * Key of the entry grid that holds one row per header field; every model read and write in
     * this plugin goes through it.
     */
    private static final String MENU_ENTRY = "entryentity";
    /**
     * 表头标志
     * 1，表头数据；0，单据数据。
     */
    private static final String HEADER_TAG_Y = "1";
    /**
     * Tag of the per-bill copies that buildAddData creates next to each new header row, one for
     * each accessed bill.
     */
    private static final String HEADER_TAG_N = "0";

    /**
     * D，默认；C，自定义。
     */
    private static final String ATTRIBUTE_DEFALT = "D";
    /**
     * Marks user-defined rows. Rows marked "D" cannot be deleted from the grid and are left out of
     * the save comparison.
     */
    private static final String ATTRIBUTE_CUS = "C";
    /**
     * 映射编号 CDN_1
     */
    private static final String MAPPING_NUMBER_FRONT = "CDN_";

    /**
     * 工具栏
     */
    private static final String ADVCON_TOOL_BAR = "advcontoolbarap";
    /**
     * Both toolbars are registered in registerListener, so the save and delete buttons reach the
     * same handlers whichever toolbar holds them.
     */
    private static final String BILL_TOOL_BAR = "billtoolbarap";

    /**
     * 删除回调
     */
    private static final String CALL_BACK_BTN_DELETE = "callBackBtnDelete";

    /**
     * 数据表
     */
    private static final String T_DHC_BILLMAPPING = "t_dhc_billmapping";

    /**
     * 方法事务
     */
    private static final String DHC_BILL_MAPPING_SAVE_TX = "fi/BillMappingHeaderConfigPlugin/saveHeaderConfiguration";

    /**
     * Without these registrations, beforeItemClick and itemClick are not called for the toolbar
     * buttons.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addItemClickListeners(ADVCON_TOOL_BAR);
        addItemClickListeners(BILL_TOOL_BAR);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // Clears the grid first so it only ever shows what the query returns.
        this.getModel().deleteEntryData(MENU_ENTRY);
        DynamicObjectCollection collection = QueryServiceHelper.query("dhc_billmapping",
                EntityField.buildSelectField("name", "mappingtype", "number", "cusattribute"),
                new QFilter[] {new QFilter("tag", "=", HEADER_TAG_Y)}, "sequence");
        int csize = collection.size();
        // With no stored header rows the grid stays empty.
        if (csize == 0) {
            return;
        }
        IDataModel model = this.getModel();
        // Creates all rows in one call, then fills row i from the i-th result, so grid order
        // follows the stored sequence.
        model.batchCreateNewEntryRow(MENU_ENTRY, csize);
        int i = 0;
        for (DynamicObject dyo : collection) {
            String name = dyo.getString("name");
            String mappingType = dyo.getString("mappingtype");
            String cusAttribute = dyo.getString("cusattribute");
            String number = dyo.getString("number");
            model.setValue("name", name, i);
            model.setValue("mappingtype", mappingType, i);
            model.setValue("cusattribute", cusAttribute, i);
            model.setValue("number", number, i);
            i++;
        }
    }

    /**
     * Checks the delete and save clicks; evt.setCancel(true) stops itemClick from running. A
     * successful delete is done here on the grid alone, and the database changes only on save.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, BTN_DELETE)) {
            AbstractGrid grid = this.getControl(MENU_ENTRY);
            // Indexes of the selected grid rows; these are read and deleted by index.
            int[] selectRows = grid.getEntryState().getSelectedRows();
            if (selectRows.length <= 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选中一行数据。",
                                "BillMappingHeaderConfigPlugin_3", "fi-dhc-formplugin", new Object[0]));
                return;
            }
            // A single default row in the selection stops the whole delete, even if other selected
            // rows are custom.
            for (int index : selectRows) {
                DynamicObject rowData = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
                String cusAttribute = rowData.getString("cusattribute");
                if (StringUtils.equals(cusAttribute, ATTRIBUTE_DEFALT)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("系统默认字段不允许删除。",
                                    "BillMappingHeaderConfigPlugin_0", "fi-dhc-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // 检查当前要删除的自定义项是否已经在单据中设置过映射值，如已设置，提示相关单据已做映射配置。
            Map<String, List<String>> tipsMap = this.checkMappingNumberExist(selectRows);
            // Any selected field with mapped values needs confirmation, so the click is cancelled
            // and the rows are removed later in confirmCallBack. Each map entry adds one sentence
            // with the field name and its bill names in list form, e.g. "[A, B]".
            if (tipsMap.size() > 0) {
                StringBuilder info = new StringBuilder();
                Iterator<Map.Entry<String, List<String>>> it = tipsMap.entrySet().iterator();
                info.append(ResManager.loadKDString("自定义项：", "BillMappingHeaderConfigPlugin_4", "fi-dhc-formplugin",
                        new Object[0]));
                while (it.hasNext()) {
                    Map.Entry<String, List<String>> entry = it.next();
                    info.append(String.format(ResManager.loadKDString("[%1$s]已在%2$s做了映射值设置",
                            "BillMappingHeaderConfigPlugin_5", "fi-dhc-formplugin", new Object[0]), entry.getKey(),
                            entry.getValue()));
                }
                info.append(ResManager.loadKDString("如删除字段，保存后所有设置将一同删除。",
                        "BillMappingHeaderConfigPlugin_7", "fi-dhc-formplugin", new Object[0]));
                this.getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALL_BACK_BTN_DELETE));
                evt.setCancel(true);
                return;
            }
            // No mapped values were found, so the selected rows are removed from the grid at once.
            this.getModel().deleteEntryRows(MENU_ENTRY, selectRows);
        } else if (StringUtils.equals(key, BTN_SAVE)) {
            // Only custom rows must have a name; default rows are not checked.
            DynamicObjectCollection billCollectionCus = this.getEntryCusData();
            DynamicObjectCollection billCollectionAll = this.getModel().getEntryEntity(MENU_ENTRY);
            for (DynamicObject billData : billCollectionCus) {
                String name = billData.getString("name");
                if (StringUtils.isBlank(name)) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写字段名称。",
                                    "BillMappingHeaderConfigPlugin_2", "fi-dhc-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // 检查名称是否重复
            List<String> repeat =
                    billCollectionAll.stream().collect(Collectors.groupingBy(x -> x.getString("name"), Collectors.counting())).entrySet()
                            .stream().filter(x -> x.getValue() > 1).map(x -> x.getKey()).collect(Collectors.toList());
            if (repeat != null && repeat.size() > 0) {
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("自定义项 【%s】 名称重复，请修改",
                                "BillMappingHeaderConfigPlugin_8", "fi-dhc-formplugin", new Object[0]), repeat));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Runs the save after beforeItemClick has passed. The grid's custom rows are compared with the
     * stored custom header rows to decide what to add, rename and delete.
     */
    public void itemClick(final ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, BTN_SAVE)) {
            // 界面录入的列表信息
            DynamicObjectCollection billCollection = this.getEntryCusData();
            // 数据库已存在的列表表头数据
            DynamicObjectCollection headerCollection = MappingCfgUtil.getHeaderCusData();

            // 新增列表头数据
            List<DynamicObject> addDatas = new ArrayList<>(16);
            // 已删除列表头数据
            List<DynamicObject> deleteDatas = new ArrayList<>(16);
            // 已修改列表头数据
            List<DynamicObject> modifyDatas = new ArrayList<>(16);
            // 已与界面录入数据匹配的表头数据下标
            List<Integer> headerMatch = new ArrayList<>(16);

            // Each grid row is compared with every stored row. A match on both name and number
            // means no change, and the same number with a different name means a rename. A number
            // that matches no stored row means a new field. For example, with stored CDN_1 "Cost"
            // and CDN_2 "Fee", and a grid holding CDN_1 "Cost2" plus a new row "Extra": CDN_1 is
            // renamed, Extra is added and CDN_2 is deleted.
            for (int bi = 0; bi < billCollection.size(); bi++) {
                DynamicObject billData = billCollection.get(bi);
                boolean billMatch = false;
                String billName = billData.getString("name");
                String billNumber = billData.getString("number");
                for (int hj = 0; hj < headerCollection.size(); hj++) {
                    DynamicObject headerData = headerCollection.get(hj);
                    String headerName = headerData.getString("name");
                    String headerNumber = headerData.getString("number");
                    if (StringUtils.equals(billName, headerName) && StringUtils.equals(billNumber, headerNumber)) {
                        billMatch = true;
                        headerMatch.add(hj);
                    } else if (!StringUtils.equals(billName, headerName) && StringUtils.equals(billNumber, headerNumber)) {
                        // 窗体上修改字段名
                        modifyDatas.add(billData);
                        billMatch = true;
                        headerMatch.add(hj);
                    }
                }
                // 窗体上新增行数据
                if (!billMatch) {
                    addDatas.add(billData);
                }
            }

            // 窗体上删除行数据
            for (int i = 0; i < headerCollection.size(); i++) {
                if (!headerMatch.contains(i)) {
                    deleteDatas.add(headerCollection.get(i));
                }
            }

            // 构建新增界面录入的列表数据。
            List<DynamicObject> addDataSaves = this.buildAddData(addDatas);
            // 构建删除界面录入的列表数据。
            List<String> deleteDataSaves = this.buildDeleteData(deleteDatas);
            // 构建修改界面录入的列表数据。
            List<DynamicObject> modifyDataSaves = this.buildModifyData(modifyDatas);

            // 保存表单提交的数据。
            this.saveHeaderConfiguration(addDataSaves, deleteDataSaves, modifyDataSaves);
            // 返回刷新列表
            if (addDataSaves.size() > 0 || deleteDataSaves.size() > 0 || modifyDataSaves.size() > 0) {
                this.getView().returnDataToParent(Boolean.TRUE);
            }
            this.getView().close();
        }
    }

    /**
     * Handles the answer to the delete confirmation from beforeItemClick.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (CALL_BACK_BTN_DELETE.equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                AbstractGrid grid = this.getControl(MENU_ENTRY);
                // Reads the selection again when the answer arrives and deletes those grid rows
                // only on a Yes result.
                int[] selectRows = grid.getEntryState().getSelectedRows();
                this.getModel().deleteEntryRows(MENU_ENTRY, selectRows);
            }
        }
    }

    /**
     * 构建新增的业务数据。
     */
    private List<DynamicObject> buildAddData(List<DynamicObject> addDatas) {
        // Turns each new grid row into one header row plus one tag "0" row for every accessed
        // bill. All of these rows share a generated number and a sequence.
        List<DynamicObject> addDataSaves = new ArrayList<>(16);
        // 单据信息
        DynamicObjectCollection billAccesseds = QueryServiceHelper.query("dhc_billaccessed",
                EntityField.buildSelectField("id", "name", "number"), null);
        // 字段计数器
        int numberCreatSq = 0, sequence = 0;
        // 查询自定义项的往期字段编号
        QFilter qFilter1 = new QFilter("cusattribute", "=", ATTRIBUTE_CUS);
        QFilter qFilter2 = new QFilter("tag", "=", HEADER_TAG_Y);
        DynamicObjectCollection headerCusCollection = QueryServiceHelper.query("dhc_billmapping", "number",
                new QFilter[] {qFilter1, qFilter2}, "id");
        // The number continues after the last custom header row ordered by id. For example, a last
        // number of "CDN_7" gives the suffix "7", so the first new field becomes CDN_8. With no
        // such rows numbering starts at CDN_0. A stored number whose suffix is not an integer
        // makes parseInt throw.
        if (headerCusCollection.size() > 0) {
            DynamicObject dyo = headerCusCollection.get(headerCusCollection.size() - 1);
            String cusNumber = dyo.getString("number");
            int length = cusNumber.length();
            String count = cusNumber.substring(MAPPING_NUMBER_FRONT.length(), length);
            numberCreatSq = Integer.parseInt(count) + 1;
        }

        // 查询字段的最大序号
        DynamicObjectCollection headerAllCollection = MappingCfgUtil.getHeaderAllData();
        // The sequence is one more than the sequence of the last row returned by
        // MappingCfgUtil.getHeaderAllData, or 0 if it returns none.
        if (headerAllCollection.size() > 0) {
            DynamicObject maxSquenceHeader = headerAllCollection.get(headerAllCollection.size() - 1);
            sequence = maxSquenceHeader.getInt("sequence") + 1;
        }

        // For example, two new fields and three bills produce 2 × (1 + 3) = 8 objects.
        for (DynamicObject addData : addDatas) {
            // 自定义字段数据字典的编号
            String cusNumber = this.createCusNumber(numberCreatSq);
            // 1、创建1层数据
            DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("dhc_billmapping");
            saveDyo.set("name", addData.get("name"));
            saveDyo.set("number", cusNumber);
            saveDyo.set("mappingtype", addData.getString("mappingtype"));
            saveDyo.set("cusattribute", addData.getString("cusattribute"));
            saveDyo.set("tag", HEADER_TAG_Y);
            saveDyo.set("createtime", new Date());
            saveDyo.set("status", "A");
            saveDyo.set("enable", "1");
            saveDyo.set("sequence", sequence);
            addDataSaves.add(saveDyo);
            // 2、创建2层数据
            for (DynamicObject dyn : billAccesseds) {
                DynamicObject saveDyn = BusinessDataServiceHelper.newDynamicObject("dhc_billmapping");
                saveDyn.set("name", addData.get("name"));
                saveDyn.set("number", cusNumber);
                saveDyn.set("mappingtype", addData.getString("mappingtype"));
                saveDyn.set("cusattribute", addData.getString("cusattribute"));
                saveDyn.set("tag", HEADER_TAG_N);
                saveDyn.set("bill", dyn.getString("id"));
                saveDyn.set("billname", dyn.getString("name"));
                saveDyn.set("billnumber", dyn.getString("number"));
                saveDyn.set("createtime", new Date());
                saveDyn.set("status", "A");
                saveDyn.set("enable", "1");
                saveDyn.set("sequence", sequence);
                addDataSaves.add(saveDyn);
            }
            // Both counters move on once per field, so the fields get consecutive numbers and
            // sequences.
            numberCreatSq++;
            sequence++;
        }
        return addDataSaves;
    }

    /**
     * 构建删除业务数据。
     */
    private List<String> buildDeleteData(List<DynamicObject> deleteDatas) {
        // Only the numbers are kept. The delete filter on number removes the header row and every
        // per-bill row that shares it.
        List<String> deleteDataSaves = new ArrayList<>(16);
        for (DynamicObject dyo : deleteDatas) {
            String number = dyo.getString("number");
            deleteDataSaves.add(number);
        }
        return deleteDataSaves;
    }

    /**
     * 构建修改业务数据。
     */
    private List<DynamicObject> buildModifyData(List<DynamicObject> modifyDatas) {
        // For each renamed field, loads every dhc_billmapping row with that number (header and
        // per-bill copies). It sets the new name and modifytime on each, with one query per field.
        List<DynamicObject> modifyDataSaves = new ArrayList<>(16);
        for (DynamicObject dyo : modifyDatas) {
            String number = dyo.getString("number");
            QFilter qFilter = new QFilter("number", "=", number);
            DynamicObject[] collection = BusinessDataServiceHelper.load("dhc_billmapping",
                    EntityField.buildSelectField("id", "name", "modifytime"), new QFilter[] {qFilter});
            for (DynamicObject dyn : collection) {
                // 修改名字的时候，name是自定义字段名称，modifytime是修改时间
                dyn.set("name", dyo.get("name"));
                dyn.set("modifytime", new Date());
            }
            modifyDataSaves.addAll(Arrays.asList(collection));
        }
        return modifyDataSaves;
    }

    /**
     * Writes in a fixed order (delete, insert, update) inside a new transaction. If the
     * t_dhc_billmapping table does not exist on the "fi" route, nothing is written and no error is
     * raised.
     */
    private void saveHeaderConfiguration(List<DynamicObject> addDataSaves, List<String> deleteDataSaves,
            List<DynamicObject> modifyDataSaves) {
        DBRoute fi = DBRoute.of("fi");
        boolean hasBillMapping = DB.exitsTable(fi, T_DHC_BILLMAPPING);
        try {
            try (TXHandle tx = TX.requiresNew(DHC_BILL_MAPPING_SAVE_TX)) {
                try {
                    if (hasBillMapping) {
                        if (deleteDataSaves.size() > 0) {
                            QFilter qFilter = new QFilter("number", "in", deleteDataSaves);
                            DeleteServiceHelper.delete("dhc_billmapping", new QFilter[] {qFilter});
                        }
                        if (addDataSaves.size() > 0) {
                            SaveServiceHelper.save(addDataSaves.toArray(new DynamicObject[0]));
                        }
                        if (modifyDataSaves.size() > 0) {
                            SaveServiceHelper.update(modifyDataSaves.toArray(new DynamicObject[0]));
                        }
                    }
                } catch (Exception ex) {
                    // Any failure rolls back all three steps, so none of the changes persist. The
                    // exception is then rethrown to the outer handler.
                    tx.markRollback();
                    throw ex;
                }
            }
        } catch (Throwable ex) {
            this.log.error("列表字段设置数据保存异常。", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("列表字段设置数据保存异常。",
                    "BillMappingHeaderConfigPlugin_1", "fi-dhc-formplugin", new Object[0]));
            if (ex instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException utException = (UndeclaredThrowableException) ex;
                if (utException.getUndeclaredThrowable() instanceof InvocationTargetException) {
                    InvocationTargetException targetException =
                            (InvocationTargetException) utException.getUndeclaredThrowable();
                    throw new KDBizException(targetException.getTargetException().getMessage());
                } else {
                    throw new KDBizException(utException.getUndeclaredThrowable().getMessage());
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * 生成自定义字段编号的流水号：CDN_1
     */
    private String createCusNumber(final int i) {
        // For example, createCusNumber(8) returns "CDN_8".
        return MAPPING_NUMBER_FRONT.concat(String.valueOf(i));
    }

    /**
     * 检查需要删除的自定义字段当前是否已经在单据中存在映射值。
     */
    private Map<String, List<String>> checkMappingNumberExist(int[] selectRows) {
        // Returns, keyed by field name, the bills in which each selected field has a non-blank
        // mappingnumber. Rows come from MappingCfgUtil.getUnHeaderCusData and are matched by
        // number. Fields with no such rows are left out, and two selected rows with the same name
        // share one key, with the later one kept.
        List<DynamicObject> deleteData = new ArrayList<>(16);
        for (int index : selectRows) {
            DynamicObject rowData = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
            deleteData.add(rowData);
        }
        DynamicObjectCollection unHeaderCusCollection = MappingCfgUtil.getUnHeaderCusData();
        Map<String, List<String>> tipsMap = new HashMap<>(16);
        for (DynamicObject data : deleteData) {
            String number = data.getString("number");
            String name = data.getString("name");
            List<String> billNames = new ArrayList<>(16);
            for (DynamicObject headerCus : unHeaderCusCollection) {
                String numberCus = headerCus.getString("number");
                if (StringUtils.equals(number, numberCus)) {
                    String mappingValue = headerCus.getString("mappingnumber");
                    if (StringUtils.isNotBlank(mappingValue)) {
                        String billName = headerCus.getString("billname");
                        billNames.add(billName);
                    }
                }
            }
            // 提示Map
            if (billNames.size() > 0) {
                tipsMap.put(name, billNames);
            }
        }
        return tipsMap;
    }

    /**
     * Returns a clone of the grid collection with rows whose cusattribute is "D" removed.
     */
    private DynamicObjectCollection getEntryCusData() {
        // 从界面上获取所有自定义列表字段数据
        DynamicObjectCollection collection = this.getModel().getEntryEntity(MENU_ENTRY);
        DynamicObjectCollection collectionClone = (DynamicObjectCollection) collection.clone();
        Iterator<DynamicObject> billIterator = collectionClone.iterator();
        while (billIterator.hasNext()) {
            DynamicObject item = billIterator.next();
            // Only the exact value "D" is dropped; rows with any other or an empty cusattribute
            // are treated as custom.
            if (StringUtils.equals(item.getString("cusattribute"), ATTRIBUTE_DEFALT)) {
                billIterator.remove();
            }
        }
        return collectionClone;
    }
}
