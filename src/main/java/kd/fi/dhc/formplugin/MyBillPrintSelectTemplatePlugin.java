/*
 * Runs the print-template picker for one bill: when the form opens it fills the selecttemplate
 * combo from template entries looked up for the formId passed in, and the confirm button turns the
 * chosen template into a print preview URL. The formId, text and billId values all come from the
 * form's show parameter. On success it notifies the parent page, opens the URL on the parent view
 * and closes itself, and on an empty URL it stays open with a tip.
 */
package kd.fi.dhc.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.fi.dhc.helper.BillPrintServiceHelper;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintSettingInfo;
import kd.fi.dhc.mircoservice.pojo.dto.mybillprint.PrintTplInfo;

/**
 * <p>
 * 我的单据  --选择模板
 */
public class MyBillPrintSelectTemplatePlugin extends AbstractFormPlugin {

    /**
     * 选择模板cache key
     */
    private static final String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnconfilm is registered, so click below only ever handles this key.
        this.addClickListeners("btnconfilm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        String formId = (String) view.getFormShowParameter().getCustomParam("formId");
        String text = (String) view.getFormShowParameter().getCustomParam("text");
        // A blank formId only shows a message and leaves the label and combo unfilled, so
        // confirming later fails the empty-template check.
        if (StringUtils.isBlank(formId)) {
            this.getView().showMessage(ResManager.loadKDString("单据标识为空", "MyBillPrintSelectTemplatePlugin_0", "bos-form-business"));
        } else {
            Label label = this.getControl("labelap");
            label.setText(text);
            // 获取选择模板初始化数据
            Map<String, String> cacheTemplates = BillPrintServiceHelper.getCacheTemplates(view, TEMPLATE_CACHE_KEY, formId);
            // The entries returned for TEMPLATE_CACHE_KEY plus formId become the combo options.
            BillPrintServiceHelper.initDefaultCombo(view, "selecttemplate", cacheTemplates);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        IFormView view = this.getView();
        // The parent is fetched without plugins; it receives the success notification and the form
        // action below.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String formId = (String) view.getFormShowParameter().getCustomParam("formId");
        // billId must be present as a Long, because it is unboxed here before the button key is
        // even checked.
        long billId = (Long) view.getFormShowParameter().getCustomParam("billId");
        if ("btnconfilm".equals(btn.getKey())) {
            // 点击确定按钮
            Object selecttemplate = this.getModel().getValue("selecttemplate");
            // 模板id
            String templateId = selecttemplate + "";
            // Both checks are needed: a null value concatenated with an empty string yields the
            // text "null", which is not blank.
            if (Objects.isNull(selecttemplate) || StringUtils.isBlank(templateId)) {
                view.showTipNotification(ResManager.loadKDString("请选择模板", "MyBillPrintSelectTemplatePlugin_1", "bos-noteprint"));
            } else {
                PrintSettingInfo tplSettingInfo = BillPrintServiceHelper.getTplSettingInfo(formId);
                // 获取模板标识
                String tplNum = BillPrintServiceHelper.getTplNumById(templateId);
                // 判断是否为新模板
                Boolean newTpl = BosPrintServiceHelper.isNewTpl(tplNum);
                // The template id, its number and the new-template flag travel together into the
                // preview call, which prints this single bill.
                PrintTplInfo tplInfo = new PrintTplInfo(templateId, tplNum, newTpl);
                // print
                String pdfURL = BillPrintServiceHelper.getPrintPreviewURL(tplSettingInfo, tplInfo, formId, Collections.singletonList(billId), view);
                // A blank URL is the only failure signal here; the form stays open so the user can
                // pick again.
                if (StringUtils.isBlank(pdfURL)) {
                    //  打印异常
                    view.showTipNotification(ResManager.loadKDString("打印预览失败", "MyBillPrintSelectTemplatePlugin_2", "fi-dhc-formplugin"));
                } else {
                    parentView.showSuccessNotification(ResManager.loadKDString("打印成功", "MyBillPrintSelectTemplatePlugin_3", "fi-dhc-formplugin"));
                    // Sending the form action pushes the parent's queued notification to the
                    // client before this form closes.
                    this.getView().sendFormAction(parentView);
                    BillPrintServiceHelper.openForm(view, view.getParentView(), pdfURL);
                    view.close();
                }

            }
        }
    }

}
