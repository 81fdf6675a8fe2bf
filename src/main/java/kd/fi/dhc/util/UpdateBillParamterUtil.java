/*
 * Sets a bill's open status from its stored billstatus field: edit when that field is "A", view
 * otherwise.
 */
package kd.fi.dhc.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpdateBillParamterUtil {

	/**
	 * 根据单据状态设置参数BillShowParameter
	 * 
	 * @param entityId  实体标识
	 * @param pkid      主键
	 * @param parameter BillShowParameter
	 */
	public static void updateBillParamterByBillStatus(String entityId, Long pkid, BillShowParameter parameter) {

		QFilter qFilter = new QFilter("id", "=",pkid);
		DynamicObject dyo = QueryServiceHelper.queryOne(entityId, "billstatus", new QFilter[] { qFilter });
		// A missing row yields a null status, so a bill that is not found opens in view mode, as
		// does any status other than "A", such as "C".
		String billStatus = dyo == null ? null : dyo.getString("billstatus");
		if ("A".equals(billStatus)) {
			parameter.setStatus(OperationStatus.EDIT);
		} else {
			parameter.setStatus(OperationStatus.VIEW);
		}
	}

	
}
