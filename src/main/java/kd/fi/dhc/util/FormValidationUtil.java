/*
 * Checks a selection count before a list operation. When the count is invalid it shows a localized
 * tip and returns true: nothing is selected, or more than one row is selected while multiple
 * selection is not allowed. The two overloads differ only in taking the rows or a plain count, and
 * in the message key used for too many rows.
 */
package kd.fi.dhc.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormValidationUtil {
    
    /**
     * 检查选择的单据是否符合条件
     * @param view IFormView
     * @param selectedRows  选择集合
     * @param canMultipleSelect 是否可以多选
     * @return boolean
     */
    public static boolean isSelectRowsInvalid(IFormView view, ListSelectedRowCollection selectedRows, boolean canMultipleSelect) {
        //如果未选择单据。返回
        if (selectedRows.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyBillListPlugin_3", "fi-dhc-formplugin"));
            return true;
        }
        //如果选择单据超过一条。返回
        if (selectedRows.size() > 1 && !canMultipleSelect) {
            view.showTipNotification(ResManager.loadKDString("不支持批量操作，请选择一条数据。", "MyBillListPlugin_4", "fi-dhc-formplugin"));
            return true;
        }
        
        return false;
    }
    
    /**
     * 检查选择的单据是否符合条件
     * @param view IFormView
     * @param size  选择的条数
     * @param canMultipleSelect 是否可以多选
     * @return boolean
     */
    public static boolean isSelectRowsInvalid(IFormView view, Integer size, boolean canMultipleSelect) {
        //如果未选择单据。返回
        if (size.intValue() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyBillListPlugin_3", "fi-dhc-formplugin"));
            return true;
        }
        //如果选择单据超过一条。返回
        if (size.intValue() > 1 && !canMultipleSelect) {
            view.showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "MyBillListPlugin_13", "fi-dhc-formplugin"));
            return true;
        }
        return false;
    }
    
}
