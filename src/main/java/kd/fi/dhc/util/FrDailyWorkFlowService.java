/*
 * Decides whether a bill page should skip showing the approval flow, and can switch off
 * auto-filling of the approval record control. isNoApproval reads the bill status and the show
 * status. When the bill has a key, it also asks the workflow service whether the bill is in a
 * process. It combines these with DetermineAppServiceHelper's share-center and scene checks.
 * noApprovel only changes the control's parameters.
 */
package kd.fi.dhc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

public class FrDailyWorkFlowService {

    private static final Log logger = LogFactory.getLog(FrDailyWorkFlowService.class);
    
    /**
     * 审批记录控件标识
     */
    public static final String APPROVAL_RECORD_CONTROL = "approvalrecordap";

    /**
     * 通过动态配置的方式，不加载单据上的审批流展示
     * @param view
     */
    public static void noApprovel(IFormView view) {
        
        ApprovalRecord record = (ApprovalRecord) view.getControl(APPROVAL_RECORD_CONTROL);
        if (record != null) {
            Map<String, Object> parameters = new HashMap<>();
            // Replaces the control's parameters with a single noAutoFillData entry.
            parameters.put("noAutoFillData", "noAutoFillData");
            record.setParameters(parameters);
        }
    }
        
    /**
     * 页面是否不显示审批流
     * @param model
     * @param view
     * @return
     */
    public static boolean isNoApproval(IDataModel model, IFormView view) {
        if (view.getFormShowParameter() instanceof BillShowParameter) {
            BillOperationStatus status = ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
            BillShowParameter billShow = (BillShowParameter) view.getFormShowParameter();
            Object businessKey = billShow.getPkId();
            String billStatus = (String)model.getValue("billstatus");
            // Defaults to in-process so that a bill without a key cannot pass the status "A" test;
            // for such a bill, only the new-bill, share-center or scene conditions can make the
            // result true.
            boolean isInProcess = true;
            if (businessKey != null) {
                logger.info("开始调用工作流inProcess");
                isInProcess = WorkflowServiceHelper.inProcess(businessKey.toString());
                logger.info("结束调用工作流inProcess");
            }
            return (("A".equals(billStatus) && !isInProcess) || (BillOperationStatus.ADDNEW.compareTo(status) == 0)
                    || DetermineAppServiceHelper.isSSC(view) || DetermineAppServiceHelper.isSCENE(view)) ? true : false;
        }
        // Show parameters that are not bill parameters always count as no approval.
        return Boolean.TRUE;
    }
}
