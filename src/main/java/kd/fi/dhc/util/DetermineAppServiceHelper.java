/*
 * Classifies how a bill view was opened by reading its show parameters: either its parent form id
 * contains "task_", or its custom param SCENE equals AUDITFLOW ignoring case. It also folds or
 * unfolds the right side of the split container "splitcontainerap". A null view makes both checks
 * false.
 */
package kd.fi.dhc.util;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;

public class DetermineAppServiceHelper {
    
    /**
     * 判断单据类型是是否为共享中心
     * 
     * @param view
     * @return boolean
     */
    public static boolean isSSC(IFormView view) {
        if(view != null) {
            FormShowParameter parameter = view.getFormShowParameter();
            String fromId = parameter.getParentFormId();
            // This is a substring match, so a parent id with "task_" anywhere in it counts, such
            // as "xx_task_list"; a null parent id falls through to false.
            if (fromId != null && fromId.contains("task_")) {
                return Boolean.TRUE;
            }
        }
       
       return Boolean.FALSE;
    }
    
    
    /**
     * 判断单据是否是场景化
     * @param view
     * @return
     */
    public static boolean isSCENE(IFormView view) {
    	if(view == null) return false;
		FormShowParameter formShowParameter = view.getFormShowParameter();
		if(formShowParameter == null) return false;
		
		Map<String,Object> customParams = formShowParameter.getCustomParams();
		String sceneSign = "SCENE";
		// A missing SCENE key returns false; any other value is compared through its toString
		// text.
		if(customParams != null && customParams.size() >= 1 && customParams.get(sceneSign) != null) {
			return StringUtils.equalsIgnoreCase("AUDITFLOW", customParams.get(sceneSign).toString());
		}
    	return false;
    }
    
    
    /**
	* 是否显示审批流反馈
	*/
	public static void isHiddenApprovalFlex(IFormView view,Boolean falg) {

		SplitContainer splitContainer = (SplitContainer) view.getControl("splitcontainerap");
		if (null != splitContainer) {
			splitContainer.changeFlexStatus(SplitDirection.right, falg);
		}
	}
}
