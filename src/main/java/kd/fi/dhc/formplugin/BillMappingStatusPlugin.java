/*
 * Builds a pick list of a bill's status items and returns the user's choice to the form that
 * opened it. afterCreateNewData reads the bill number and status property key from the show
 * parameters, loads every status item of that property, and adds one entry row for each item whose
 * key is not in otherMappedBillStatus. afterBindData then preselects the rows whose keys are in
 * currentMappedBillStatus. Pressing OK sends the selected key-to-name pairs back to the parent
 * with two string flags, isUpdateMapped and isWholeMapped, and closes the form. The rows must
 * exist before afterBindData runs, because the preselection reads them back from the entry
 * collection.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 配置接入单据已配置的单据状态不可配，其余单据状态可配。
 */
public class BillMappingStatusPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String billTypeKey = "billtype";
    /**
     * paramNumber holds the key of the bill status property on the bill entity, and
     * otherMappedBillStatus holds status keys already taken elsewhere, which are kept out of the
     * grid.
     */
    private static final String paramNumberKey = "paramNumber";
    private static final String otherMappedBillStatusKey = "otherMappedBillStatus";
    private static final String btnOkKey = "btnok";
    private static final String entryEntityKey = "entryentity";
    private static final String statusKeyKey = "statuskey";
    private static final String statusNameKey = "statusname";
    private static final String currentMappedBillStatusKey = "currentMappedBillStatus";

    /**
     * Status keys the parent passes in as already mapped here; afterBindData sets this field and
     * click reads it again from the show parameters before sorting it in place.
     */
    private List<String> currentMappedBillStatus;

    @Override
    public void initialize() {
        // Registers this plugin as the OK button's listener so that click receives the press.
        Button btn = this.getView().getControl(btnOkKey);
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel mainModel = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();
        // 获取参数
        List<String> otherMappedBillStatus = (List<String>) param.getCustomParam(otherMappedBillStatusKey);
        String billType = (String) param.getCustomParam(billTypeKey);
        String paramNumber = (String) param.getCustomParam(paramNumberKey);
        // Returns null when the entity or status property cannot be resolved, and the early return
        // then leaves the grid with no rows.
        List<BillStatusProp.StatusItemPro> billAllStatusItems = getBillAllStatusItems(billType, paramNumber);
        if (billAllStatusItems == null || billAllStatusItems.size() == 0) {
            return;
        }
        // Keeps only statuses not mapped elsewhere, e.g. items A, B, C with otherMappedBillStatus
        // [B] give rows A and C.
        List<BillStatusProp.StatusItemPro> notUsedStatusItems = new ArrayList<>();
        for (BillStatusProp.StatusItemPro statusItemPro : billAllStatusItems) {
            if (!otherMappedBillStatus.contains(statusItemPro.getStatusKey())) {
                notUsedStatusItems.add(statusItemPro);
            }
        }
        int notUsedStatusItemsSize = notUsedStatusItems.size();
        if (notUsedStatusItemsSize > 0) {
            // Creates every row first so that row i can be filled from notUsedStatusItems index i.
            mainModel.batchCreateNewEntryRow(entryEntityKey, notUsedStatusItemsSize);
            for (int i = 0; i < notUsedStatusItemsSize; i++) {
                mainModel.setValue(statusKeyKey, notUsedStatusItems.get(i).getStatusKey(), i);
                mainModel.setValue(statusNameKey, notUsedStatusItems.get(i).getStatusName(), i);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryEntityKey);
        currentMappedBillStatus = (List<String>) param.getCustomParam(currentMappedBillStatusKey);
        // The set gives constant-time lookups; a null parameter gives an empty set and no
        // preselection.
        Set<String> billStatusSet = currentMappedBillStatus == null ? new HashSet<>() : new HashSet<>(currentMappedBillStatus);
        List<Integer> selectRows = new ArrayList<>();
        if (currentMappedBillStatus != null && currentMappedBillStatus.size() > 0) {
            // Reads the rows built in afterCreateNewData back from the grid's model.
            DynamicObjectCollection billStatusCollection = (DynamicObjectCollection) entryGrid.getModel().getDataEntity().get(entryEntityKey);
            for (DynamicObject status : billStatusCollection) {
                // 此时第4个是状态
                String statusKey = status.get(3).toString();
                // 此时第2个是行序号，从1开始
                int index = Integer.parseInt(status.get(1).toString()) - 1 ;
                if (billStatusSet.contains(statusKey)) {
                    selectRows.add(index);
                    // Each matching row is selected on its own here, and the collected indexes are
                    // passed to the grid together after the loop.
                    entryGrid.selectRows(index, false);
                }
            }
            entryGrid.selectRows(selectRows.stream().mapToInt(Integer::valueOf).toArray(), 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        if (btnOkKey.equals(clickKey)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryEntityKey);
            IDataModel entryModel = entryGrid.getModel();
            // Number of rows offered, compared with the selection count for isWholeMapped.
            int remainingRowsCount = this.getModel().getEntryRowCount(entryEntityKey);
            // 选中配置映射的
            int[] selectedRows = entryGrid.getSelectRows();
            Map<String, String> returnData = new HashMap<>(16);
            List<String> newMappedBillStatus = new ArrayList<>();
            // Rows whose key or name is empty are skipped, so they appear neither in returnData
            // nor in newMappedBillStatus.
            for (int i = 0; i < selectedRows.length; i++) {
                String statusKey = entryModel.getValue(statusKeyKey, selectedRows[i]).toString();
                String statusName = entryModel.getValue(statusNameKey, selectedRows[i]).toString();
                if (StringUtils.isNotEmpty(statusKey) && StringUtils.isNotEmpty(statusName)) {
                    returnData.put(statusKey, statusName);
                    newMappedBillStatus.add(statusKey);
                }
            }
            // 判断是否更新了（与本表单打开时传入的已映射状态比较）
            currentMappedBillStatus = (List<String>) this.getView().getFormShowParameter().getCustomParam(currentMappedBillStatusKey);
            // Sorting both lists makes the comparison ignore order: opened with [B, A] and closed
            // with [A, B] gives false, while [A] against [A, C] gives true.
            boolean flag = false;
            if (currentMappedBillStatus != null) {
                // This sorts the list held by the show parameters in place.
                Collections.sort(currentMappedBillStatus);
                Collections.sort(newMappedBillStatus);
                flag = !currentMappedBillStatus.equals(newMappedBillStatus);
            } else if (newMappedBillStatus.size() > 0) {
                flag = true;
            }
            // The flag is stored as "true" or "false" because returnData only holds strings.
            String isUpdateMapped = flag + "";
            returnData.put("isUpdateMapped", isUpdateMapped);
            // 判断是否可以全部完成映射
            String isWholeMapped = remainingRowsCount == selectedRows.length ? "true" : "false";
            // True only when the selected row count equals the row count, e.g. 3 rows with 3
            // selected gives "true"; the count includes any selected rows skipped for empty
            // values.
            returnData.put("isWholeMapped", isWholeMapped);
            // The data is returned before the form closes, so the parent receives it through its
            // close callback.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Handles the "exit" confirm raised by getBillAllStatusItems; only a Yes answer closes the
        // form.
        String callBackId = evt.getCallBackId();
        if ("exit".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.getView().close();
        }
    }

    /**
     * 根据单据接入表单的单据编码，单据状态字段key，获取该单据状态字段的所有状态项
     * @param billType 单据编码
     * @param paramNumber 单据状态字段key
     * @return 所有状态项集合
     */
    private List<BillStatusProp.StatusItemPro> getBillAllStatusItems(String billType, String paramNumber) {
        // Looks up the entity whose key equals the bill number among all entities of that bill's
        // metadata; if none is found, it returns null without a message.
        EntityType entityType = EntityMetadataCache.getDataEntityType(billType).getAllEntities().get(billType);
        if (entityType == null) return null;
        DynamicProperty billStatusPropDynamicProperty = entityType.getProperty(paramNumber);
        // A missing property, or one that is not a bill status property, shows a Yes/No confirm
        // with callback id "exit" and returns null, so no rows are built.
        if (billStatusPropDynamicProperty == null || !(billStatusPropDynamicProperty instanceof BillStatusProp)) {
            ConfirmCallBackListener exitConfirm = new ConfirmCallBackListener("exit");
            this.getView().showConfirm(ResManager.loadKDString("单据状态映射值错误，请返回重新配置\"单据状态\"映射值。", "BillMappingStatusPlugin_1", "fi-dhc-formplugin", new Object[0]), MessageBoxOptions.YesNo, exitConfirm);
            return null;
        }
        BillStatusProp billStatusProp = (BillStatusProp) billStatusPropDynamicProperty;
        return billStatusProp.getStatusItems();
    }


}
