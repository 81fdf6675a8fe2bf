/*
 * Lists the bills that can be bound to a reimbursement application and returns the chosen bill's
 * form id and name. New data queries "dhc_billaccessed" records whose isvisible is "1". The number
 * of each record is then looked up in "bos_entityinfo" to get a name and dentityid, and the entry
 * grid is filled in one batch. Records with no entity name are left out. The confirm button
 * returns the first selected row to the parent and closes the form.
 */
package kd.fi.dhc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.dhc.constant.EntityField;

/**
 * 报账申请单表单列表F7插件
 */
public class FormListF7Plugin extends AbstractFormPlugin {

    private static final String FORM_ENTRY = "entryentity";
    private static final String FORM_NUMBER = "formnumber";
    private static final String FORM_NAME = "formname";
    private static final String FORM_ID = "formid";
    private static final String BTN_CONFIRM = "btn_confirm";
    private static final String IS_VISIBLE_TRUE = "1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        QFilter filter = new QFilter("isvisible","=",IS_VISIBLE_TRUE);
        DynamicObjectCollection billList = QueryServiceHelper.query("dhc_billaccessed",
                EntityField.buildSelectField("name", "number", "accessedbillnew", "accessedbill", "accessedbill_id"),new QFilter[]{filter});
        // Existing rows are cleared so the list holds only the rows from this query.
        this.getModel().deleteEntryData(FORM_ENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch insert runs between beginInit and endInit, and the grid is refreshed after it.
        model.beginInit();
        // Columns are registered in the same order as each addRow array: number, name, id.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FORM_NUMBER, new Object[0]);
        vs.addField(FORM_NAME, new Object[0]);
        vs.addField(FORM_ID, new Object[0]);
        for(DynamicObject bill : billList){
            // Each record's number is used as the bos_entityinfo id, with one lookup per record.
            QFilter qFilter = new QFilter("id", "=", bill.getString("number"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_entityinfo", "name,dentityid",new QFilter[]{qFilter});
            String formName = null;
            String formId = null;
            if (dynamicObject != null){
                formName = dynamicObject.getString("name");
                formId = dynamicObject.getString("dentityid");
            }
           // A record whose entity is missing or has an empty name gets no row.
           if (StringUtils.isNotEmpty(formName)){
               vs.addRow(new Object[]{bill.getString("number"), formName, formId});
           }
         
        }
        model.batchCreateNewEntryRow(FORM_ENTRY, vs);
        model.endInit();
        this.getView().updateView(FORM_ENTRY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_CONFIRM.equalsIgnoreCase(key)){
            packageDataAndCloseView();
        }
    }

    /**
     * 封装数据并返回
     */
    private void packageDataAndCloseView() {
        EntryGrid entry = this.getView().getControl(FORM_ENTRY);
        int[] selectRows = entry.getSelectRows();
        // With no row selected, a tip is shown and the form stays open.
        if (selectRows.length == 0){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "FormListF7Plugin_0", "fi-dhc-formplugin"));
            return;
        }
        // Only the first selected row is returned, and its form number is not included in the
        // result.
        DynamicObject row = this.getModel().getEntryRowEntity(FORM_ENTRY, selectRows[0]);
        Map<String,String> returnMap = new HashMap<>(4);
        returnMap.put("formId",row.getString(FORM_ID));
        returnMap.put("formName",row.getString(FORM_NAME));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

}
