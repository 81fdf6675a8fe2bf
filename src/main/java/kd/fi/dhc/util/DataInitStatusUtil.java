/*
 * Marks a bill's row in dhc_billdatainit as failed: it loads the row for the bill id or makes a
 * new one, sets initstatus to E and returns it for the caller to save.
 */
package kd.fi.dhc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报账数据初始化状态工具
 */
public class DataInitStatusUtil {
    private static final String BILL_DATA_INIT = "dhc_billdatainit";
    /** 初始化状态：执行失败 */
    private static final String STATUS_EX_FAIL = "E";

    /**
     * 将单据的初始化状态置为执行失败（不保存）；不存在初始化记录时新建
     *
     * @param billId 单据元数据Id
     * @return dhc_billdatainit 数据，billId 为空时为null
     */
    public static DynamicObject setStatusAsExFail(String billId) {
        // A blank id returns null without a query, so the caller has to check the result before
        // saving.
        if (StringUtils.isBlank(billId)) {
            return null;
        }
        DynamicObject billInitData = BusinessDataServiceHelper.loadSingle(BILL_DATA_INIT,
                new QFilter[]{new QFilter("bill", "=", billId)});
        // A new row only gets the bill reference; its other fields keep their defaults.
        if (billInitData == null) {
            billInitData = BusinessDataServiceHelper.newDynamicObject(BILL_DATA_INIT);
            billInitData.set("bill", billId);
        }
        billInitData.set("initstatus", STATUS_EX_FAIL);
        return billInitData;
    }
}
