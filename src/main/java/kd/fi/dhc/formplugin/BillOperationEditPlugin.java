/*
 * Edit form for an operation record bound to an accessed bill. Choosing the bill copies an inner
 * entity id into innerid and fills operationname and operationnumber with a default set of the
 * bill's operations. Clicking operationname opens the dhc_operationlist form non-modally with the
 * current numbers, and closedCallBack writes the returned choice back as ", "-joined strings.
 * After a successful Save, it stores a data-synchronization operation rule set for the bill number
 * using those operation numbers, and it adds a dhc_billdatainit record for the bill if none
 * exists. Operation numbers always travel as one comma-separated string, which
 * transformStringToList splits again.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.enums.OperationRuleEnum;
import kd.fi.dhc.formplugin.util.MetaDataUtil;

/**
 * 单据操作编辑插件
 */
public class BillOperationEditPlugin extends AbstractBillPlugIn {

    private static final String DHC_OPERATION_LIST = "dhc_operationlist";
    private static final String FIELD_BIND_BILL = "bindbill";
    private static final String FIELD_OPERATION_NAME = "operationname";
    private static final String FIELD_OPERATION_NUMBER = "operationnumber";
    private static final String CALL_BACK_OPERATION_LIST = "callBackOperationList";
    /**
     * These five operation numbers form the default selection applied in spliceOpNameAndNumber.
     */
    private static final String OP_DELETE = "delete";
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";
    private static final String OP_SUBMIT_AND_NEW = "submitandnew";
    private static final String OP_UNSUBMIT = "unsubmit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the operationname field for clicks so that clicking it opens the operation
        // picker.
        this.addClickListeners(new String[] {FIELD_OPERATION_NAME});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (FIELD_OPERATION_NAME.equals(key)) {
            // The bound bill's number identifies the entity whose operations are listed, so the
            // picker cannot open without one.
            DynamicObject bindBill = (DynamicObject) getModel().getValue(FIELD_BIND_BILL);
            if (bindBill == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择接入单据。", "BillOperationEditPlugin_0", "fi-dhc-formplugin", new Object[0]));
            } else {
                openOperationList(bindBill.getString("number"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (CALL_BACK_OPERATION_LIST.equals(actionId)) {
            // 弹出的是操作列表，返回值是多选的操作集合
            List<Map<String, String>> returnData = (List<Map<String, String>>) event.getReturnData();
            // A cancelled or empty pick leaves the current operation fields unchanged.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            StringBuilder operationName = new StringBuilder();
            StringBuilder operationNumber = new StringBuilder();
            // Names and numbers get the same separator at the same positions, e.g. two picks give
            // "Save, Submit" and "save, submit", so the nth name matches the nth number.
            for (Map<String, String> dataMap : returnData) {
                if (operationName.length() > 0) {
                    operationName.append(", ");
                    operationNumber.append(", ");
                }
                operationName.append(dataMap.get("operationName"));
                operationNumber.append(dataMap.get("operationNumber"));
            }
            getModel().setValue(FIELD_OPERATION_NAME, operationName.toString());
            getModel().setValue(FIELD_OPERATION_NUMBER, operationNumber.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        Object source = event.getSource();
        // Only a successful Save triggers this; the rule set is stored before the init record is
        // added.
        if (source instanceof Save && event.getOperationResult().isSuccess()) {
            saveOpBizRule();
            addDataInitRecord();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (FIELD_BIND_BILL.equalsIgnoreCase(propName)) {
            // The first change entry holds the newly chosen bill, or null when the field was
            // cleared.
            DynamicObject billEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the bill also clears both operation fields so that no operations from the
            // old bill remain.
            if (billEntity == null) {
                getModel().setValue(FIELD_OPERATION_NAME, null);
                getModel().setValue(FIELD_OPERATION_NUMBER, null);
                return;
            }
            String entityInnerId = billEntity.getString("accessedbillnew_id");
            // The bill's accessedbillnew_id is used as the number of a bos_entityobject record,
            // and that record's dentityid is stored in innerid for addDataInitRecord.
            DynamicObject formDyo = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                new QFilter[] {new QFilter("number", "=", entityInnerId)});
            // 赋值一份innerId
            getModel().setValue("innerid", formDyo.get("dentityid"));
            String entityNumber = billEntity.getString("number");
            // Replaces any earlier operation choice with the defaults for the new bill.
            spliceOpNameAndNumber(entityNumber);
        }
    }

    /**
     * 打开操作列表
     */
    private void openOperationList(String entityNumber) {
        // Reads the entity's operations from metadata; with none, it shows a tip and opens no
        // form.
        List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (opList.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("此单据未绑定操作。", "BillOperationEditPlugin_1", "fi-dhc-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(DHC_OPERATION_LIST);
        param.getOpenStyle().setShowType(ShowType.NonModal);
        param.setCustomParam("entityNumber", entityNumber);
        String selectedOperation = (String) getModel().getValue(FIELD_OPERATION_NUMBER);
        // Passes the current comma-separated numbers so that the picker can preselect them.
        param.setCustomParam("selectedOperation", selectedOperation);
        // The action id routes the picker's result to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_OPERATION_LIST);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 选择单据后，默认拼接删除、保存、提交、提交并新增、反提交的操作
     */
    private void spliceOpNameAndNumber(String entityNumber) {
        List<ComboItem> operationList = MetaDataUtil.getEntityOperationList(entityNumber);
        if (operationList.isEmpty()) {
            return;
        }
        StringBuilder operationName = new StringBuilder();
        StringBuilder operationNumber = new StringBuilder();
        for (ComboItem operation : operationList) {
            String number = operation.getValue();
            // Matches case-insensitively and keeps the order of operationList; a bill with none of
            // the five operations gets both fields set to empty strings.
            if (OP_DELETE.equalsIgnoreCase(number) || OP_SAVE.equalsIgnoreCase(number) || OP_SUBMIT.equalsIgnoreCase(number)
                || OP_SUBMIT_AND_NEW.equalsIgnoreCase(number) || OP_UNSUBMIT.equalsIgnoreCase(number)) {
                if (operationName.length() > 0) {
                    operationName.append(", ");
                }
                operationName.append(operation.getCaption());
                if (operationNumber.length() > 0) {
                    operationNumber.append(", ");
                }
                operationNumber.append(number);
            }
        }
        getModel().setValue(FIELD_OPERATION_NAME, operationName.toString());
        getModel().setValue(FIELD_OPERATION_NUMBER, operationNumber.toString());
    }

    /**
     * 保存单据操作的业务规则
     */
    private void saveOpBizRule() {
        DynamicObject bindBill = (DynamicObject) getModel().getValue(FIELD_BIND_BILL);
        String operationNumber = (String) getModel().getValue(FIELD_OPERATION_NUMBER);
        // ADDNEW only saves a rule set; EDIT deletes the bill's existing data-sync rule set,
        // clears the helper cache and then saves the new one; any other status stores nothing.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 能进入这个方法，一定是保存成功了的
        if (status.equals(OperationStatus.ADDNEW)) {
            // 新增保存
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(bindBill.getString("number"), OperationRuleEnum.Data_Synchronization.getValue(),
                transformStringToList(operationNumber));
        } else if (status.equals(OperationStatus.EDIT)) {
            // 编辑保存
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(bindBill.getString("number"), OperationRuleEnum.Data_Synchronization.getValue());
            // The cache is cleared after the delete and before the new rule set is saved.
            OpBizRuleSetServiceHelper.clearCache();
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(bindBill.getString("number"), OperationRuleEnum.Data_Synchronization.getValue(),
                transformStringToList(operationNumber));
        }
    }

    /**
     * 添加初始化记录数据
     */
    private void addDataInitRecord() {
        // innerid comes from propertyChanged; the exists check keeps at most one init record per
        // bill.
        Object innerId = getModel().getValue("innerid");
        QFilter idFilter = new QFilter("bill.id", "=", innerId);
        boolean exists = QueryServiceHelper.exists("dhc_billdatainit", new QFilter[] {idFilter});
        if (exists) {
            return;
        }
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("dhc_billdatainit");
        dyn.set("bill", innerId);
        // A new record starts with initstatus "A" and no start or finish time.
        dyn.set("initstatus", "A");
        dyn.set("initfinishtime", null);
        dyn.set("initbegintime", null);
        SaveServiceHelper.save(new DynamicObject[] {dyn});
    }

    private List<String> transformStringToList(String value) {
        // Splits on commas and trims, e.g. "save, submit" becomes [save, submit].
        String[] split = value.split(",");
        List<String> res = new ArrayList<>(16);
        for (String s : split) {
            res.add(s.trim());
        }
        return res;
    }

}
