/*
 * Looks up the id of the bill classification whose entry rows reference a bill with the given
 * number.
 */
package kd.fi.dhc.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务字段获取
 */

public class BillClassificationUtil {
    private static final String ENTITY_BILLCLASSIFY = "dhc_billclassification";

    public static Long getBillClassificationFromBillNumber(String billNumber) {
        // 0 stands for "not found", both for a blank number and for a query with no match, so
        // callers never receive null.
        if (StringUtils.isBlank(billNumber)) {
            return 0L;
        }
        DynamicObject result = QueryServiceHelper.queryOne(ENTITY_BILLCLASSIFY, "id",
                new QFilter[]{new QFilter("entryentity.bill.number", "=", billNumber)});
        if (result != null) {
            return result.getLong("id");
        }
        return 0L;
    }

}
