/*
 * Builds the parameter for opening one bill by form id and primary key in a new tab of the main
 * page; callers get null instead when either the form id or the key is blank.
 */
package kd.fi.dhc.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;

public class BillShowParameterUtil {
    /**
     * 加载单据信息
     *
     * @param formId 加载页面
     * @param pkid   单据主键
     * @return BillShowParameter
     */
    public static BillShowParameter getBusBillShowParamter(String formId, Object pkid) {
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(pkid)) {
            return null;
        }
        BillShowParameter ret = new BillShowParameter();
        ret.setFormId(formId);
        ret.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ret.setPkId(pkid);
        return ret;
    }
}
