/*
 * Before the form binds, when FrDailyWorkFlowService reports no approval for the current model and
 * view, the approval panel is hidden and that service's no-approval handling is applied to the
 * view.
 */
package kd.fi.dhc.formplugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.dhc.util.DetermineAppServiceHelper;
import kd.fi.dhc.util.FrDailyWorkFlowService;

/**
 * 审批记录表单插件
 * 
 */
public class ApprovalRecordFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		if (FrDailyWorkFlowService.isNoApproval(this.getModel(), this.getView())) {
			IFormView view = this.getView();
			DetermineAppServiceHelper.isHiddenApprovalFlex(view, true);
			FrDailyWorkFlowService.noApprovel(view);
		}
	}

}
