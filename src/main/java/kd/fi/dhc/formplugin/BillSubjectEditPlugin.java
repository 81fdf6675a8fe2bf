/*
 * Edits a record of summary rules for a bound bill. Each entry row holds a prefix text, a rule
 * field picked from the bill's property tree, and a suffix text, and the rows are joined into the
 * "remark" field. The bound bill's number and name arrive as the custom parameters "entryNumber"
 * and "entryName"; without both, the form shows a tip and its buttons do nothing. The rule-field
 * button opens "dhc_proptree" modally with the callback id "propertyTree", and closedCallBack
 * writes the returned alias and mark into the current row. OK saves the record and returns the
 * remark and the saved id to the parent.
 */
package kd.fi.dhc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

/**
 * @Description : 滚动明细的编辑
 */
public class BillSubjectEditPlugin extends AbstractFormPlugin implements ItemClickListener {
    /**
     * 分隔符号
     */
    private static final String SPLIT_CHAR = "_";

    @Override
    public void initialize() {
        super.initialize();
        // "rulefieldid" is a text edit with a button; its click reaches click with key
        // "rulefieldid".
        addItemClickListeners("tbmain");
        TextEdit rulefieldid = this.getControl("rulefieldid");
        rulefieldid.addButtonClickListener(this);
        Button cancel = this.getControl("cancel");
        cancel.addClickListener(this);
        Button ok = this.getControl("ok");
        ok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        String entryName = (String) this.getView().getFormShowParameter().getCustomParam("entryName");
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
        // The bound bill is copied into billname/billnumber only when both parameters are
        // non-blank.
        if (!StringUtils.isBlank(entryName) && !StringUtils.isBlank(entryNumber)) {
            model.setValue("billname", entryName);
            model.setValue("billnumber", entryNumber);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未指定报账绑定单据。", "BillSubjectEditPlugin_0", "fi-dhc-formplugin"));
        }
    }

    /**
     * 字段值被修改，重新拼接报账摘要描述
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // A change to any of the three entry fields rebuilds the remark from all rows.
        if ("pretext".equalsIgnoreCase(propName) || "posttext".equalsIgnoreCase(propName)
                || "rulefieldid".equalsIgnoreCase(propName)) {
            setNumber(model);

        }
    }

    /**
     * 底部工具栏处理
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        IDataModel model = this.getModel();
        String key = c.getKey();
        //返回已经选择的节点
        Map<String, String> retMap = new HashMap<>(16);
        String entryName = (String) this.getView().getFormShowParameter().getCustomParam("entryName");
        String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
        if (!StringUtils.isBlank(entryName) && !StringUtils.isBlank(entryNumber)) {
            if ("rulefieldid".equals(key)) {
                //选择规则字段
                getRuleShow(entryNumber, entryName);
            } else if ("cancel".equals(key)) {
                this.getView().close();
            } else if ("ok".equals(key)) {
                // The remark is read after the save, so it holds the value that was saved.
                OperationResult result = this.getView().invokeOperation("save");
                String number = String.valueOf(model.getValue("remark"));
                // The id stays "0" when the save returns no result.
                String id = "0";
                if (result != null) {
                    if (CollectionUtils.isEmpty(result.getAllErrorOrValidateInfo())) {
                        // With no errors, the first successful primary key is returned.
                        id = String.valueOf(result.getSuccessPkIds().get(0));
                    } else {
                        // The first error or validation message is thrown, so the form stays open
                        // and returns nothing.
                        throw new KDBizException(result.getAllErrorOrValidateInfo().get(0).getMessage());
                    }

                }
                retMap.put("number", number);
                retMap.put("id", id);
                this.getView().returnDataToParent(retMap);
                this.getView().close();
            }
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未指定报账绑定单据。", "BillSubjectEditPlugin_0", "fi-dhc-formplugin"));
        }

    }

    /**
     * 显示单据属性界面
     *
     * @param entryNumber 单据标识
     */
    private void getRuleShow(String entryNumber, String entryName) {
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "dhc_proptree");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // These keys match the custom parameters the property tree form reads to find its entity.
        showParameter.setCustomParam("entityKey", entryNumber);
        showParameter.setCustomParam("entityName", entryName);
        CloseCallBack closeCallBack = new CloseCallBack(this, "propertyTree");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 删除行后重新拼接报账摘要描述
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();
        // Deleting a row rebuilds the remark so the deleted row's text is dropped.
        setNumber(model);
    }

    /**
     * 该纯规则变更重新拼接报账摘要描述
     *
     * @param model 数据实体
     */
    private void setNumber(IDataModel model) {
        StringBuilder appendnumber = new StringBuilder();
        int size = model.getEntryRowCount("entryentity");
        if (size == 0) {
            // An empty entry clears the remark; otherwise the loop writes the running text after
            // each row, and the last write wins.
            model.setValue("remark", null);
        }
        for (int i = 0; i < size; i++) {
            // Rows are separated by "_", added before every row except the first.
            if (i != 0) {
                appendnumber.append(SPLIT_CHAR);
            }
            String pretext = (String) model.getValue("pretext", i);
            String posttext = (String) model.getValue("posttext", i);
            if (StringUtils.isNotBlank(pretext)) {
                appendnumber.append(pretext);
            }
            String rulefieldid = (String) model.getValue("rulefieldid", i);
            if (StringUtils.isNotBlank(rulefieldid)) {
                appendnumber.append(rulefieldid);
            }
            if (StringUtils.isNotBlank(posttext)) {
                appendnumber.append(posttext);
            }
            String oldappendnumber = appendnumber + "";
            String newappendnumber;
            // One trailing "_" is dropped from the written value only, e.g. rows ("A","x","") and
            // ("","","") build "Ax_" and write "Ax"; the builder keeps the "_" for later rows.
            if (oldappendnumber.endsWith(SPLIT_CHAR)) {
                newappendnumber = oldappendnumber.substring(0,oldappendnumber.length()-1);
            }else {
                newappendnumber = oldappendnumber;
            }
            model.setValue("remark", newappendnumber);

        }

    }

    /**
     * 关闭界面回调结果处理
     *
     * @param e 回调事件参数
     * @see ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        if ("propertyTree".equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String, String> ret = (Map<String, String>) e.getReturnData();
            // The picked property fills the currently selected entry row: the alias as the rule
            // field and the node path as the mark.
            int index = model.getEntryCurrentRowIndex("entryentity");
            model.setValue("rulefieldid", ret.get("alias"), index);
            model.setValue("mark", ret.get("mark"), index);
        }
    }

}
